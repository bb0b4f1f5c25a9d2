// Stands in for the firmware cloud server (fwmanager): package lists, firmware lists and LZW-packed firmware downloads.
package com.zenvedex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirmwareServer {
    public static final String PROPERTY = "firmware.server.url";
    public static final int EQUIPMENT_TYPE = 93;
    public static final int VISION = 0x1B, MASTER = 0x36, INVERTER = 0x03;
    public static final int BLOCK = 520, PAYLOAD = 512;

    private static FirmwareServer shared;

    private final HttpServer server;
    private final List<Package> packages = new ArrayList<>();
    private final Map<String, Image> images = new HashMap<>();
    private volatile boolean failNext;
    private volatile byte[] nextImage;

    /**
     * URLConstant reads the property once per class loader, so every test of a class loader shares
     * this one server; each call points the property at it and clears the one-shot settings.
     */
    public static synchronized FirmwareServer shared() throws IOException {
        if (shared == null) {
            shared = new FirmwareServer();
        }
        System.setProperty(PROPERTY, shared.getBaseUrl());
        shared.failNext = false;
        shared.nextImage = null;
        return shared;
    }

    public FirmwareServer() throws IOException {
        addPackage(3, "Package 1.x",
                firmware(VISION, "Vision", "1.08.bin", 1300),
                firmware(MASTER, "Master module", "1.12.bin", 900),
                firmware(INVERTER, "Inverter", "1.03.bin", 700));
        addPackage(9, "Package 2.x",
                firmware(VISION, "Vision", "2.06.bin", 1500),
                firmware(MASTER, "Master module", "2.03.bin", 1100),
                firmware(INVERTER, "Inverter", "1.04.bin", 800));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fwmanager/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fwmanager";
    }

    public void stop() {
        server.stop(0);
        synchronized (FirmwareServer.class) {
            if (shared == this) shared = null;
        }
    }

    /** The next download answers HTTP 500. */
    public void failNextDownload() {
        failNext = true;
    }

    /** The next download serves this expanded image, packed, instead of the firmware's own. */
    public void serveNextImage(byte[] image) {
        nextImage = image;
    }

    /** The next download serves the firmware's image with one byte changed, so its MD5 trailer no longer matches. */
    public void corruptNextDownload(String fileId) {
        byte[] image = images.get(fileId).image.clone();
        image[300] ^= 0x55;
        nextImage = image;
    }

    public Image getImage(String fileId) {
        return images.get(fileId);
    }

    private void addPackage(int id, String name, JSONObject... firmwares) {
        Package p = new Package();
        p.id = id;
        p.name = name;
        for (JSONObject f : firmwares) p.firmwares.add(f);
        packages.add(0, p);
    }

    private JSONObject firmware(int deviceType, String deviceTypeName, String firmwareName, int size) {
        String fileId = deviceTypeName.split(" ")[0].toLowerCase() + firmwareName.replaceAll("\\D", "");
        byte[] data = new byte[size];
        new Random(fileId.hashCode()).nextBytes(data);
        Image image = new Image();
        image.image = image(firmwareName, data);
        image.packed = pack(image.image);
        images.put(fileId, image);
        JSONObject f = new JSONObject(true);
        f.put("mcuNum", 1);
        f.put("deviceTypeNum", String.format("0x%04X", deviceType));
        f.put("deviceTypeId", deviceType);
        f.put("deviceTypeName", deviceTypeName);
        f.put("firmwareName", firmwareName);
        f.put("fileId", fileId);
        f.put("fileMd", md5(image.packed));
        f.put("asFlag", 0);
        f.put("mark", "");
        f.put("update", true);
        return f;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/fwmanager".length());
            Map<String, String> params = params(exchange);
            if (path.startsWith("/firmware/dowonloadFirmware/")) {
                download(exchange, path.substring("/firmware/dowonloadFirmware/".length()));
            } else if (path.equals("/firmwarePackage/listByEquipmentTypeId")) {
                JSONArray array = new JSONArray();
                if (isOurEquipment(params)) {
                    for (Package p : packages) array.add(p.json(false));
                }
                JSONObject body = new JSONObject(true);
                body.put("firmwarePackageArray", array);
                send(exchange, 200, body.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/firmwarePackage/getById")) {
                Package found = null;
                for (Package p : packages) {
                    if (String.valueOf(p.id).equals(params.get("firmwarePackageId"))) found = p;
                }
                sendList(exchange, found == null ? null : found.json(true));
            } else if (path.equals("/firmwarePackage/lastByEquipmentTypeIdAndKeyWord")) {
                sendList(exchange, isOurEquipment(params) ? match(params.get("keyWord")) : null);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean isOurEquipment(Map<String, String> params) {
        return String.valueOf(EQUIPMENT_TYPE).equals(params.get("equipmentTypeId"));
    }

    /**
     * No keyword gives the newest package. Otherwise, for each {deviceTypeId, keyWord} the newest
     * firmware of that device type whose name starts with keyWord + ".", gathered under the newest
     * package that gave one.
     */
    private JSONObject match(String keyWord) {
        if (keyWord == null || keyWord.isEmpty()) return packages.get(0).json(true);
        JSONArray found = new JSONArray();
        Package first = null;
        for (Object o : JSON.parseArray(keyWord)) {
            JSONObject wanted = (JSONObject) o;
            search:
            for (Package p : packages) {
                for (JSONObject f : p.firmwares) {
                    if (f.getIntValue("deviceTypeId") == wanted.getIntValue("deviceTypeId")
                            && f.getString("firmwareName").startsWith(wanted.getString("keyWord") + ".")) {
                        found.add(f);
                        if (first == null || p.id > first.id) first = p;
                        break search;
                    }
                }
            }
        }
        if (first == null) return null;
        JSONObject json = first.json(false);
        json.put("firmwareArray", found);
        return json;
    }

    private void sendList(HttpExchange exchange, JSONObject firmwarePackage) throws IOException {
        JSONObject body = new JSONObject(true);
        body.put("success", firmwarePackage != null);
        if (firmwarePackage != null) body.put("firmwarePackage", firmwarePackage);
        send(exchange, 200, body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange, String fileId) throws IOException {
        Image image = images.get(fileId);
        byte[] replacement = nextImage;
        if (image == null) {
            send(exchange, 404, new byte[0]);
        } else if (failNext) {
            failNext = false;
            send(exchange, 500, new byte[0]);
        } else if (replacement != null) {
            nextImage = null;
            send(exchange, 200, pack(replacement));
        } else {
            send(exchange, 200, image.packed);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String text : new String[]{query, body}) {
            if (text == null || text.isEmpty()) continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 && body.length > 0 && body[0] == '{' ? "application/json;charset=UTF-8" : "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The expanded image: a 256-byte header (mcuNum, procedureID, procedureVersion, firmVersionID,
     * asFlag, packCount little-endian), one 520-byte block per 512 data bytes with the used length
     * little-endian at 516, then the lowercase hex MD5 of all that.
     */
    public static byte[] image(String firmwareName, byte[] data) {
        int count = (data.length + PAYLOAD - 1) / PAYLOAD;
        byte[] image = new byte[256 + BLOCK * count + 32];
        byte[] name = firmwareName.getBytes(StandardCharsets.US_ASCII);
        image[0] = 1;
        System.arraycopy(name, 0, image, 7, Math.min(6, name.length));
        System.arraycopy(name, 0, image, 13, Math.min(30, name.length));
        for (int i = 0; i < 4; i++) image[44 + i] = (byte) (count >> (8 * i));
        for (int k = 0; k < count; k++) {
            int len = Math.min(PAYLOAD, data.length - k * PAYLOAD);
            int at = 256 + k * BLOCK;
            System.arraycopy(data, k * PAYLOAD, image, at, len);
            image[at + 516] = (byte) len;
            image[at + 517] = (byte) (len >> 8);
        }
        byte[] md5 = md5(java.util.Arrays.copyOf(image, image.length - 32)).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(md5, 0, image, image.length - 32, 32);
        return image;
    }

    /**
     * LZW as FileLZW expands it: MSB-first codes from 9 to 14 bits, 257 ends, first free code 258,
     * widening once the next free code passes the width's top; four zero bytes follow the end.
     */
    public static byte[] pack(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<Integer, Integer> table = new HashMap<>();
        int[] state = {9, 0, 0};
        int maxCode = 511, next = 258;
        if (data.length > 0) {
            int s = data[0] & 0xFF;
            for (int i = 1; i < data.length; i++) {
                int c = data[i] & 0xFF;
                Integer code = table.get(s << 8 | c);
                if (code != null) {
                    s = code;
                    continue;
                }
                emit(out, state, s);
                if (next <= maxCode) {
                    table.put(s << 8 | c, next++);
                    if (next > maxCode && state[0] < 14) {
                        state[0]++;
                        maxCode = (1 << state[0]) - 1;
                    }
                }
                s = c;
            }
            emit(out, state, s);
        }
        emit(out, state, 257);
        if (state[2] > 0) out.write(state[1] << (8 - state[2]));
        out.write(new byte[4], 0, 4);
        return out.toByteArray();
    }

    /** state = {bits, pending bit buffer, pending bit count}. */
    private static void emit(ByteArrayOutputStream out, int[] state, int code) {
        state[1] = state[1] << state[0] | code;
        state[2] += state[0];
        while (state[2] >= 8) {
            state[2] -= 8;
            out.write(state[1] >> state[2]);
        }
        state[1] &= (1 << state[2]) - 1;
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Image {
        public byte[] image;
        public byte[] packed;
    }

    private static class Package {
        int id;
        String name;
        final List<JSONObject> firmwares = new ArrayList<>();

        JSONObject json(boolean withFirmware) {
            JSONObject json = new JSONObject(true);
            json.put("id", id);
            json.put("name", name);
            if (withFirmware) json.put("firmwareArray", new JSONArray(new ArrayList<Object>(firmwares)));
            return json;
        }
    }
}
