/*
 * Serves HTTPS on loopback port 443 from the constructor until stop(), answering every /eld/
 * request after merging query and form-body parameters, where body values win. dtcs.php returns
 * the codes after a leading DTC tag as JSON with the source, or 400. debug.php keeps and logs the
 * data of an upload action. get.php compares version numbers, with any B dropped (e.g. 347B counts
 * as 347), against the newest digits.bin in the folder: check answers that newest version or "0",
 * reqversion sends the named file or 404, and otherwise the newer file or nothing. Empty answers
 * go out with no body.
 */
package com.welterex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the fleet server at https://fleet.example/eld/, not the real one: an HTTPS server on
 * 127.0.0.1:443 with the key the build makes (system property fleet.keystore, password changeit).
 * The JVM reaches it through the build's hosts file and trust store. dtcs.php answers the codes it
 * was sent as JSON, debug.php keeps the reports, get.php serves the firmware files
 * "VERSION.bin" of a folder.
 */
public class FleetServer
{
    /** The debug reports uploaded to debug.php. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final File firmwareFolder;
    private final Consumer<String> log;
    private final HttpsServer server;

    public FleetServer(File firmwareFolder, Consumer<String> log) throws Exception
    {
        this.firmwareFolder = firmwareFolder;
        this.log = log;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(System.getProperty("fleet.keystore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/eld/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(body));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] answer;
        switch(path)
        {
            case "/eld/dtcs.php":
                String diagnostics = params.getOrDefault("diagnostics", "").trim();
                List<String> codes = new ArrayList<>(List.of(diagnostics.split(",")));
                codes.remove(0);
                if(!diagnostics.startsWith("DTC,") || codes.isEmpty())
                {
                    status = 400;
                    answer = "no diagnostic trouble codes".getBytes(StandardCharsets.UTF_8);
                    break;
                }
                answer = ("{\"source\":\"" + params.get("source") + "\",\"dtcs\":[\"" + String.join("\",\"", codes) + "\"]}")
                        .getBytes(StandardCharsets.UTF_8);
                break;
            case "/eld/debug.php":
                if(!"upload".equals(params.get("action")) || params.get("data") == null)
                {
                    status = 400;
                    answer = "nothing to upload".getBytes(StandardCharsets.UTF_8);
                    break;
                }
                reports.add(params.get("data"));
                log.accept("server: debug report from " + params.get("source") + ":\n" + params.get("data").trim());
                answer = "OK".getBytes(StandardCharsets.UTF_8);
                break;
            case "/eld/get.php":
                String newest = newestFirmware();
                String current = params.get("firmware");
                boolean newer = newest != null && current != null && number(newest) > number(current);
                if(params.containsKey("check"))
                {
                    answer = (newer ? newest : "0").getBytes(StandardCharsets.UTF_8);
                }
                else if(params.containsKey("reqversion"))
                {
                    File file = new File(firmwareFolder, params.get("reqversion") + ".bin");
                    status = file.isFile() ? 200 : 404;
                    answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                }
                else
                {
                    answer = newer ? Files.readAllBytes(new File(firmwareFolder, newest + ".bin").toPath()) : new byte[0];
                }
                break;
            default:
                status = 404;
                answer = new byte[0];
        }
        log.accept("server: " + exchange.getRequestMethod() + " " + path + " " + params.keySet() + " -> " + status + " (" + answer.length + " bytes)");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(answer);
        }
    }

    private String newestFirmware()
    {
        String newest = null;
        File[] files = firmwareFolder.listFiles((dir, name) -> name.matches("\\d+B?\\.bin"));
        for(File file : files == null ? new File[0] : files)
        {
            String version = file.getName().replace(".bin", "");
            if(newest == null || number(version) > number(newest))
            {
                newest = version;
            }
        }
        return newest;
    }

    private static int number(String version)
    {
        return Integer.parseInt(version.replace("B", ""));
    }

    private static Map<String, String> parse(String query)
    {
        Map<String, String> params = new HashMap<>();
        if(query != null && !query.isEmpty())
        {
            for(String pair : query.split("&"))
            {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
