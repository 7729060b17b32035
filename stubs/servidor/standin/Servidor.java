/*
 * Stand-in en memoria de los servidores que no se pueden alcanzar desde aca:
 *  - el servidor de la empresa        https://servicio.example/v4-google
 *  - el servidor de rutas             https://router.project-osrm.org
 *  - los hosts de fotos de choferes   http://cdn.radiotaxi.example y http://pedidos.taxi-service.example
 * Un archivo hosts apunta esos nombres a 127.0.0.1. Escucha http en 127.0.0.1:80 y https en 127.0.0.1:443,
 * ambos sirven todas las rutas (se ignora el Host). Datos iniciales: /datos.json del class path.
 * Rutas /operador/... hacen de despachador y choferes (la app no las llama).
 * Uso: java -classpath <class path de test> standin.Servidor <keystore.p12>   (PKCS12, clave changeit)
 * No usa com.sun.net.httpserver: la app manda "|" sin escapar en la consulta y ese parser responde 400.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Servidor {
    record Respuesta(int codigo, String tipo, byte[] cuerpo) {}

    static final class Viaje {
        String nro, celular, obs, fechadiferido, fechahora;
        String estado; // C1, ASIGNADO, FINALIZADO, ANULADO, RESERVA
        JSONObject origen, detalle, movil;
        JSONObject[] destinos = new JSONObject[3];
        double importe;
        boolean iniciado, esperaCalificacion;
        int calificacion;
        final List<JSONObject> chat = new ArrayList<>(); // el mas viejo primero
    }

    static final double RADIO_TIERRA = 6371000, VELOCIDAD = 30 / 3.6; // m/s
    static final Object LOCK = new Object();
    static final Map<String, JSONObject> clientes = new LinkedHashMap<>();
    static final List<JSONObject> moviles = new ArrayList<>();
    static final Map<String, String> codigos = new HashMap<>(), tokens = new HashMap<>();
    static final Map<String, Viaje> viajes = new LinkedHashMap<>(), actuales = new HashMap<>();
    static final Set<String> CON_CLIENTE = Set.of("token.php", "cliente_estado.php", "viaje_importe.php",
            "nuevoviaje.php", "viajeanular.php", "viajeanularasignado.php", "viaje_chat_enviar_mensaje.php",
            "viaje_calificar_datos.php", "viaje_calificar_resultado.php", "pagotarjeta.php",
            "perfil/compartir.php", "perfil/perfil.php", "perfil/bonos.php", "perfil/reservas.php");
    static final SecureRandom azar = new SecureRandom();
    static final ExecutorService pool = Executors.newCachedThreadPool();
    static JSONObject datos, tarifa;
    static String empresa;
    static int proximoViaje = 1001, proximaPreferencia = 1;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Uso: java standin.Servidor <keystore.p12>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        try (InputStream in = Servidor.class.getResourceAsStream("/datos.json")) {
            if (in == null) throw new FileNotFoundException("/datos.json no esta en el class path");
            datos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        empresa = datos.optString("empresa", "213");
        tarifa = datos.getJSONObject("tarifa");
        JSONArray cs = datos.getJSONArray("clientes"), ms = datos.getJSONArray("moviles");
        for (int i = 0; i < cs.length(); i++) clientes.put(cs.getJSONObject(i).getString("celular"), cs.getJSONObject(i));
        for (int i = 0; i < ms.length(); i++) moviles.add(ms.getJSONObject(i));

        char[] clave = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, clave); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket http = new ServerSocket(), https = ssl.getServerSocketFactory().createServerSocket();
        for (ServerSocket ss : List.of(http, https)) ss.setReuseAddress(true);
        http.bind(new InetSocketAddress(local, 80), 50);
        https.bind(new InetSocketAddress(local, 443), 50);
        aceptar(http);
        aceptar(https);
        System.out.println("Servidor stand-in escuchando en http://127.0.0.1:80 y https://127.0.0.1:443");
    }

    // ---------------------------------------------------------------- HTTP minimo

    static void aceptar(ServerSocket ss) {
        new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> atender(s));
                } catch (IOException e) { /* sigue aceptando */ }
            }
        }, "acepta-" + ss.getLocalPort()).start();
    }

    static void atender(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String linea = leerLinea(in), h;
            if (linea == null || linea.isBlank()) return;
            // Headers and any request body are never read, so only query-string parameters reach
            // the handlers, and every reply closes the connection.
            while ((h = leerLinea(in)) != null && !h.isEmpty()) { /* cabeceras ignoradas */ }
            String[] partes = linea.trim().split(" +");
            Respuesta r;
            try {
                r = partes.length < 2 ? error(400, "Pedido invalido") : manejar(partes[1]);
            } catch (Exception e) {
                r = error(500, "Error interno: " + e.getClass().getSimpleName());
            }
            String cab = "HTTP/1.1 " + r.codigo() + " " + frase(r.codigo()) + "\r\nContent-Type: " + r.tipo()
                    + "\r\nContent-Length: " + r.cuerpo().length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(cab.getBytes(StandardCharsets.ISO_8859_1));
            if (!partes[0].equals("HEAD")) out.write(r.cuerpo());
            out.flush();
        } catch (Exception e) { /* conexion rota o handshake fallido: se ignora */ }
    }

    static String leerLinea(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
            if (sb.length() > 65536) throw new IOException("linea muy larga");
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    static String frase(int c) {
        return switch (c) { case 200 -> "OK"; case 400 -> "Bad Request"; case 404 -> "Not Found"; default -> "Internal Server Error"; };
    }

    static String decodificar(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static Respuesta manejar(String destino) throws Exception {
        String ruta = destino, consulta = "";
        if (ruta.startsWith("http://") || ruta.startsWith("https://")) { // forma absoluta
            int i = ruta.indexOf('/', ruta.indexOf("//") + 2);
            ruta = i < 0 ? "/" : ruta.substring(i);
        }
        int q = ruta.indexOf('?');
        if (q >= 0) { consulta = ruta.substring(q + 1); ruta = ruta.substring(0, q); }
        Map<String, String> p = new HashMap<>();
        for (String par : consulta.split("&")) {
            if (par.isEmpty()) continue;
            int e = par.indexOf('=');
            p.put(decodificar(e < 0 ? par : par.substring(0, e)), e < 0 ? "" : decodificar(par.substring(e + 1)));
        }
        synchronized (LOCK) {
            if (ruta.startsWith("/v4-google/")) return empresa(ruta.substring(11), p);
            if (ruta.startsWith("/operador/")) return operador(ruta.substring(10), p);
            if (ruta.startsWith("/route/v1/driving/")) return osrm(decodificar(ruta.substring(18)));
            String fotos = "/choferesfotos/fotos/" + empresa + "/";
            if (ruta.startsWith(fotos) && ruta.endsWith(".jpg")) return foto(ruta.substring(fotos.length(), ruta.length() - 4));
        }
        return error(404, "No encontrado");
    }

    static Respuesta json(int http, JSONObject o) {
        return new Respuesta(http, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Respuesta json(JSONObject o) { return json(200, o); }

    static Respuesta error(int http, String mensaje) throws Exception {
        return json(http, new JSONObject().put("status", http).put("mensaje", mensaje));
    }

    static Respuesta estado(int status, String mensaje) throws Exception {
        JSONObject o = new JSONObject().put("status", status);
        return json(mensaje == null ? o : o.put("mensaje", mensaje));
    }

    static Respuesta html(String titulo, String cuerpo) {
        String s = "<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\"><title>" + esc(titulo)
                + "</title></head>\n<body>\n<h1>" + esc(titulo) + "</h1>\n" + cuerpo + "</body></html>\n";
        return new Respuesta(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---------------------------------------------------------------- servidor de la empresa

    static Respuesta empresa(String n, Map<String, String> p) throws Exception {
        String cel = p.getOrDefault("celular", "");
        switch (n) {
            case "enviar_sms.php": {
                if (!clientes.containsKey(cel)) return estado(404, "El celular no esta registrado");
                String codigo = String.valueOf(1000 + azar.nextInt(9000));
                codigos.put(cel, codigo);
                // No SMS is sent: the code is only printed to standard output, where it can be
                // read, or fetched through /operador/codigo.
                System.out.println("SMS a " + cel + ": codigo " + codigo);
                System.out.flush();
                return estado(200, "Le enviamos un SMS con su codigo");
            }
            case "validarusuario_login.php": {
                JSONObject c = cliente(p);
                if (c == null) return json(new JSONObject().put("status", "401").put("mensaje", "Celular o codigo incorrecto"));
                JSONObject o = new JSONObject().put("status", "200");
                for (String k : List.of("nombre", "codigo", "autorizante", "campo1_leyenda", "campo2_leyenda", "campo3_leyenda"))
                    o.put(k, c.optString(k, ""));
                o.put("formapago", c.optInt("formapago", 0));
                for (String k : List.of("ccostos_requiere", "campo1_requiere", "campo2_requiere", "campo3_requiere"))
                    o.put(k, c.optBoolean(k, false));
                JSONArray cc = c.optJSONArray("ccostos");
                return json(o.put("ccostos", cc == null ? new JSONArray() : cc));
            }
            case "moviles_cercanos.php": {
                double la = Double.parseDouble(p.getOrDefault("latitud", "x")), lo = Double.parseDouble(p.getOrDefault("longitud", "x"));
                double radio = datos.optDouble("radio_cercanos_km", 5) * 1000;
                JSONArray a = new JSONArray();
                for (JSONObject m : moviles)
                    if (!ocupado(m) && distancia(la, lo, m.getDouble("latitud"), m.getDouble("longitud")) <= radio)
                        a.put(new JSONObject().put("latitud", m.getDouble("latitud")).put("longitud", m.getDouble("longitud")));
                return json(new JSONObject().put("status", 200).put("moviles", a));
            }
            case "google_directions_api.php":
                return direcciones(p);
        }
        if (!CON_CLIENTE.contains(n)) return error(404, "No encontrado");
        JSONObject c = cliente(p);
        if (c == null) return n.startsWith("perfil/") ? html("Acceso denegado", "<p>Acceso denegado: celular o codigo incorrecto.</p>\n")
                : estado(401, "Celular o codigo incorrecto");
        Viaje actual = actuales.get(cel);
        Viaje v = viajes.get(p.getOrDefault("nroviaje", ""));
        boolean propio = v != null && v.celular.equals(cel);
        switch (n) {
            case "token.php":
                tokens.put(cel, p.getOrDefault("token", ""));
                return estado(200, null);
            case "cliente_estado.php": {
                JSONObject o = new JSONObject().put("status", 200)
                        .put("parametros", new JSONObject().put("DESPACHO_DEMORA", datos.optInt("despacho_demora", 5)))
                        .put("viaje", viajeJson(actual));
                Viaje pendiente = null;
                for (Viaje x : viajes.values()) if (x.celular.equals(cel) && x.esperaCalificacion) pendiente = x;
                if (pendiente != null) o.put("calificaciones", new JSONObject().put("nroviaje", pendiente.nro));
                return json(o);
            }
            case "viaje_importe.php": {
                double d;
                try { d = Double.parseDouble(p.getOrDefault("distancia", "")); } catch (NumberFormatException e) { return estado(400, "Distancia invalida"); }
                double tarifaTotal = redondear(tarifa.optDouble("bajada", 0) + d / 1000 * tarifa.optDouble("precio_km", 0));
                JSONArray bonos = c.optJSONArray("bonos");
                JSONObject bono = bonos != null && bonos.length() > 0 ? bonos.getJSONObject(0) : null;
                double importe = bono == null ? tarifaTotal : redondear(tarifaTotal * (1 - bono.optDouble("porcentaje", 0) / 100));
                JSONObject o = new JSONObject().put("status", 200).put("importe", importe).put("distancia", d)
                        .put("comision", redondear(importe * tarifa.optDouble("comision", 0)));
                if (bono != null) o.put("importe_original", tarifaTotal).put("bono", bono.optString("codigo")).put("bono_tipo", bono.optString("tipo"));
                return json(o);
            }
            case "nuevoviaje.php": {
                JSONObject origen = objeto(p.get("origen")), detalle = objeto(p.get("detalle"));
                if (origen == null) return estado(400, "Origen invalido");
                if (detalle == null) detalle = new JSONObject();
                String fd = detalle.optString("fechadiferido", "").trim();
                boolean ahora = fd.isEmpty() || fd.equalsIgnoreCase("Ahora");
                if (ahora && actual != null) return estado(409, "Ya tiene un viaje en curso");
                Viaje nv = new Viaje();
                nv.nro = String.valueOf(proximoViaje++);
                nv.celular = cel;
                nv.origen = origen;
                nv.detalle = detalle;
                for (int i = 0; i < 3; i++) nv.destinos[i] = objeto(p.get("destino" + (i + 1)));
                nv.obs = p.getOrDefault("obsviaje", "");
                nv.importe = detalle.optDouble("importe", 0);
                if (Double.isNaN(nv.importe) || Double.isInfinite(nv.importe)) nv.importe = 0;
                nv.fechadiferido = ahora ? "Ahora" : fd;
                nv.fechahora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                nv.estado = ahora ? "C1" : "RESERVA";
                viajes.put(nv.nro, nv);
                if (ahora) actuales.put(cel, nv);
                return json(new JSONObject().put("status", 200).put("nroviaje", nv.nro));
            }
            case "viajeanular.php":
            case "viajeanularasignado.php":
                if (actual == null || actual != v) return estado(404, "Viaje inexistente");
                actual.estado = "ANULADO";
                actuales.remove(cel);
                return estado(200, null);
            case "viaje_chat_enviar_mensaje.php":
                if (actual == null) return estado(404, "No tiene un viaje en curso");
                actual.chat.add(new JSONObject().put("origen", "C").put("mensaje", p.getOrDefault("mensaje", "")));
                return json(new JSONObject().put("status", 200).put("chat", chatJson(actual)));
            case "viaje_calificar_datos.php": {
                if (!propio || v.movil == null) return estado(404, "Viaje inexistente");
                JSONObject o = new JSONObject().put("fechahora", v.fechahora)
                        .put("direccion", direccion(v.origen))
                        .put("localidad", v.origen.optString("localidad", ""))
                        .put("movil", new JSONObject().put("movil", v.movil.optString("movil")).put("marca", v.movil.optString("marca"))
                                .put("patente", v.movil.optString("patente")))
                        .put("chofer", new JSONObject().put("nombre", v.movil.optString("chofer_nombre")).put("dni", v.movil.optString("dni")));
                return json(new JSONObject().put("status", 200).put("datos", o));
            }
            case "viaje_calificar_resultado.php": {
                int cal;
                try { cal = Integer.parseInt(p.getOrDefault("calificacion", "").trim()); } catch (NumberFormatException e) { cal = 0; }
                if (cal < 1 || cal > 5) return estado(400, "Calificacion invalida");
                if (!propio) return estado(404, "Viaje inexistente");
                v.calificacion = cal;
                v.esperaCalificacion = false;
                return estado(200, null);
            }
            case "pagotarjeta.php":
                // No payment preference is created anywhere; the key and id are built from the
                // client's code, the phone number, a counter and the amount.
                return json(new JSONObject().put("status", 200).put("response", new JSONObject()
                        .put("public_key", "TEST-" + c.optString("codigo") + "-" + cel)
                        .put("id", "PREF-" + proximaPreferencia++ + "-" + p.getOrDefault("importe", "0"))));
            case "perfil/compartir.php":
                return json(new JSONObject().put("status", 200).put("titulo", "Tu Radio Taxi")
                        .put("mensaje", "Viaja con Tu Radio Taxi. Usa mi codigo " + c.optString("codigo") + " al registrarte."));
            case "perfil/perfil.php": {
                int fp = c.optInt("formapago", 0);
                String pago = fp == 0 ? "Efectivo" : fp == 1 ? "Cuenta corriente (" + c.optString("autorizante") + ")" : "Tarjeta";
                return html("Mi perfil", "<p>Nombre: " + esc(c.optString("nombre")) + "</p>\n<p>Celular: " + esc(cel)
                        + "</p>\n<p>Codigo: " + esc(c.optString("codigo")) + "</p>\n<p>Forma de pago: " + esc(pago) + "</p>\n");
            }
            case "perfil/bonos.php": {
                JSONArray bonos = c.optJSONArray("bonos");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; bonos != null && i < bonos.length(); i++)
                    sb.append("<li>").append(esc(bonos.getJSONObject(i).optString("codigo"))).append(" - ")
                            .append(esc(bonos.getJSONObject(i).optString("tipo"))).append("</li>\n");
                return html("Mis bonos", sb.length() == 0 ? "<p>No tiene bonos</p>\n" : "<ul>\n" + sb + "</ul>\n");
            }
            default: { // perfil/reservas.php
                StringBuilder sb = new StringBuilder();
                for (Viaje x : viajes.values())
                    if (x.celular.equals(cel) && "RESERVA".equals(x.estado))
                        sb.append("<li>Viaje ").append(esc(x.nro)).append(" - ").append(esc(x.fechadiferido)).append(" - ")
                                .append(esc(direccion(x.origen))).append(" &rarr; ").append(esc(direccion(x.destinos[0]))).append("</li>\n");
                return html("Mis reservas", sb.length() == 0 ? "<p>No tiene reservas</p>\n" : "<ul>\n" + sb + "</ul>\n");
            }
        }
    }

    static JSONObject cliente(Map<String, String> p) {
        String cel = p.getOrDefault("celular", ""), clave = p.get("clave");
        JSONObject c = clientes.get(cel);
        return c != null && clave != null && clave.equals(codigos.get(cel)) ? c : null;
    }

    static JSONObject objeto(String s) {
        try { return s == null || s.isBlank() ? null : new JSONObject(s); } catch (Exception e) { return null; }
    }

    static String direccion(JSONObject d) {
        return d == null ? "" : (d.optString("calle", "") + " " + d.optString("altura", "")).trim();
    }

    static double redondear(double x) { return Math.round(x * 100) / 100.0; }

    static boolean ocupado(JSONObject m) {
        for (Viaje v : viajes.values()) if ("ASIGNADO".equals(v.estado) && v.movil == m) return true;
        return false;
    }

    static JSONArray chatJson(Viaje v) {
        JSONArray a = new JSONArray();
        for (int i = v.chat.size() - 1; i >= 0; i--) a.put(v.chat.get(i)); // el mas nuevo primero
        return a;
    }

    static JSONObject viajeJson(Viaje v) throws Exception {
        if (v == null) return new JSONObject().put("estado", "LIBRE");
        JSONObject o = new JSONObject().put("estado", v.estado).put("nroviaje", v.nro).put("importe", v.importe)
                .put("origen", new JSONObject().put("latitud", v.origen.optDouble("latitud", 0)).put("longitud", v.origen.optDouble("longitud", 0)))
                .put("iniciado", v.iniciado).put("chat", chatJson(v));
        if (v.movil != null) {
            JSONObject m = v.movil, r = new JSONObject();
            for (String k : List.of("movil", "marca", "patente", "chofer", "chofer_nombre")) r.put(k, m.optString(k));
            // Each car's position is the fixed one loaded from datos.json; nothing in this server
            // moves a car.
            o.put("movil", r.put("posicion", new JSONObject().put("latitud", m.getDouble("latitud")).put("longitud", m.getDouble("longitud"))));
        }
        return o;
    }

    // ---------------------------------------------------------------- rutas (Google Directions y OSRM)

    static double distancia(double la1, double lo1, double la2, double lo2) {
        double f1 = Math.toRadians(la1), f2 = Math.toRadians(la2), df = f2 - f1, dl = Math.toRadians(lo2 - lo1);
        double a = Math.pow(Math.sin(df / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * RADIO_TIERRA * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** "a,b" -> {a, b}; con invertir, "lng,lat" -> {lat, lng}. */
    static double[] punto(String s, boolean invertir) {
        String[] x = s.trim().split(",");
        if (x.length != 2) throw new IllegalArgumentException("punto invalido: " + s);
        double a = Double.parseDouble(x[invertir ? 1 : 0].trim()), b = Double.parseDouble(x[invertir ? 0 : 1].trim());
        if (!(Math.abs(a) <= 90 && Math.abs(b) <= 180)) throw new IllegalArgumentException("fuera de rango: " + s);
        return new double[] {a, b};
    }

    static String polilinea(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long la0 = 0, lo0 = 0;
        for (double[] p : pts) {
            long la = Math.round(p[0] * 1e5), lo = Math.round(p[1] * 1e5);
            codificar(la - la0, sb);
            codificar(lo - lo0, sb);
            la0 = la;
            lo0 = lo;
        }
        return sb.toString();
    }

    static void codificar(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }

    static JSONObject latLng(double[] p) throws Exception { return new JSONObject().put("lat", p[0]).put("lng", p[1]); }

    /**
     * Any key, or none, is accepted, and an optimize: entry is dropped without reordering; the
     * real Directions API rejects requests without a valid key and, with optimize:true, reorders
     * the waypoints and reports waypoint_order.
     */
    static Respuesta direcciones(Map<String, String> p) throws Exception {
        List<double[]> pts = new ArrayList<>();
        try {
            // Only numeric lat,lng pairs are read, and anything else gives INVALID_REQUEST; the
            // real API also accepts addresses and place IDs.
            pts.add(punto(p.getOrDefault("origin", ""), false));
            for (String w : p.getOrDefault("waypoints", "").split("\\|")) {
                w = w.trim();
                if (w.isEmpty() || w.startsWith("optimize:")) continue;
                // Each via: point starts a new leg here, while the real Directions API adds no leg
                // break at via: waypoints.
                pts.add(punto(w.startsWith("via:") ? w.substring(4) : w, false));
            }
            pts.add(punto(p.getOrDefault("destination", ""), false));
        } catch (RuntimeException e) {
            return json(new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray()));
        }
        JSONArray legs = new JSONArray();
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            // Each leg is the straight great-circle distance, driven at a constant 30 km/h, not a
            // road route with traffic as Google returns. For example, 1500 m gives "1.5 km" and
            // 180 s, or "3 min".
            double d = distancia(a[0], a[1], b[0], b[1]), seg = d / VELOCIDAD;
            legs.put(new JSONObject()
                    .put("distance", new JSONObject().put("value", Math.round(d)).put("text", String.format(Locale.US, "%.1f km", d / 1000)))
                    .put("duration", new JSONObject().put("value", Math.round(seg)).put("text", Math.max(1, Math.round(seg / 60)) + " min"))
                    .put("start_location", latLng(a)).put("end_location", latLng(b)));
        }
        // The overview polyline joins the given points with straight lines; Google's follows the
        // roads.
        JSONObject ruta = new JSONObject().put("overview_polyline", new JSONObject().put("points", polilinea(pts))).put("legs", legs);
        return json(new JSONObject().put("status", "OK").put("routes", new JSONArray().put(ruta)));
    }

    static Respuesta osrm(String coords) throws Exception {
        List<double[]> pts = new ArrayList<>();
        try {
            // Points are read as lng,lat, as OSRM takes them. Only the driving path is served, and
            // query options such as geometries=geojson or overview are ignored, whereas the real
            // OSRM honours them.
            for (String s : coords.split(";")) pts.add(punto(s, true));
            if (pts.size() < 2) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            return json(400, new JSONObject().put("code", "InvalidQuery").put("message", "Query string malformed close to position 0"));
        }
        JSONArray legs = new JSONArray(), wps = new JSONArray();
        double total = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] b = pts.get(i);
            // Waypoints are echoed exactly as given, with an empty name and zero distance; the
            // real OSRM snaps each one to the nearest road and reports the street name and the
            // snap distance.
            wps.put(new JSONObject().put("name", "").put("location", new JSONArray().put(b[1]).put(b[0])).put("distance", 0));
            if (i == 0) continue;
            double[] a = pts.get(i - 1);
            double d = distancia(a[0], a[1], b[0], b[1]);
            total += d;
            legs.put(new JSONObject().put("distance", d).put("duration", d / VELOCIDAD).put("weight", d / VELOCIDAD)
                    .put("summary", "").put("steps", new JSONArray()));
        }
        // The geometry is straight lines between the waypoints, with times at a constant 30 km/h,
        // unlike OSRM's road-following route.
        JSONObject ruta = new JSONObject().put("geometry", polilinea(pts)).put("distance", total).put("duration", total / VELOCIDAD)
                .put("weight", total / VELOCIDAD).put("weight_name", "routability").put("legs", legs);
        return json(new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(ruta)).put("waypoints", wps));
    }

    // ---------------------------------------------------------------- fotos de choferes

    static Respuesta foto(String id) throws Exception {
        for (int i = 0; i < moviles.size(); i++) {
            JSONObject m = moviles.get(i);
            if (!id.equals(m.optString("chofer")) && !id.equals(m.optString("dni"))) continue;
            // No stored photo is served: each matching driver gets a generated 96x96 silhouette
            // whose hue depends on the car's place in the list.
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color fondo = Color.getHSBColor(i * 0.16f, 0.6f, 0.6f);
            g.setColor(fondo);
            g.fillRect(0, 0, 96, 96);
            g.setColor(new Color((fondo.getRed() + 255) / 2, (fondo.getGreen() + 255) / 2, (fondo.getBlue() + 255) / 2));
            g.fillOval(30, 14, 36, 36); // cabeza
            g.fillOval(16, 58, 64, 64); // hombros
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", b);
            return new Respuesta(200, "image/jpeg", b.toByteArray());
        }
        return error(404, "Foto inexistente");
    }

    // ---------------------------------------------------------------- operador (despachador y choferes)

    static Respuesta operador(String n, Map<String, String> p) throws Exception {
        if (n.equals("codigo")) {
            String cel = p.getOrDefault("celular", ""), codigo = codigos.get(cel);
            if (codigo == null) return estado(404, "No se envio codigo a ese celular");
            return json(new JSONObject().put("status", 200).put("celular", cel).put("codigo", codigo));
        }
        if (!Set.of("asignar", "iniciar", "finalizar", "chat").contains(n)) return error(404, "No encontrado");
        Viaje v = viajes.get(p.getOrDefault("nroviaje", ""));
        if (v == null) return estado(404, "Viaje inexistente");
        if (n.equals("asignar")) {
            if (!"C1".equals(v.estado)) return estado(404, "El viaje no esta pendiente");
            JSONObject mejor = null;
            double min = Double.MAX_VALUE, la = v.origen.optDouble("latitud", 0), lo = v.origen.optDouble("longitud", 0);
            for (JSONObject m : moviles) {
                double d = distancia(la, lo, m.getDouble("latitud"), m.getDouble("longitud"));
                if (!ocupado(m) && d < min) { min = d; mejor = m; }
            }
            if (mejor == null) return estado(404, "No hay moviles libres");
            v.movil = mejor;
            v.estado = "ASIGNADO";
            return json(new JSONObject().put("status", 200).put("movil", mejor.optString("movil")));
        }
        if (!"ASIGNADO".equals(v.estado)) return estado(404, "El viaje no esta asignado");
        switch (n) {
            case "iniciar":
                v.iniciado = true;
                return estado(200, null);
            case "finalizar":
                v.estado = "FINALIZADO";
                actuales.remove(v.celular, v);
                v.esperaCalificacion = true;
                return estado(200, null);
            default: // chat
                v.chat.add(new JSONObject().put("origen", "M" + v.movil.optString("movil")).put("mensaje", p.getOrDefault("mensaje", "")));
                return json(new JSONObject().put("status", 200).put("chat", chatJson(v)));
        }
    }
}
