/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads a core configuration and checks what the stand-in can check: types, tags and references. */
final class CoreConfig {
    private static final Set<String> INBOUND_TYPES = set("tun", "socks", "mixed", "http", "direct");
    /**
     * Only the listed types pass here, so parse rejects outbound types this stub does not name,
     * such as shadowsocks, vmess and trojan, with "unknown outbound type", while sing-box, the
     * engine behind libbox, accepts them; likewise INBOUND_TYPES names fewer inbound types than
     * sing-box supports.
     */
    private static final Set<String> OUTBOUND_TYPES =
            set("direct", "block", "naive", "hysteria2", "vless", "socks", "http", "urltest", "selector");
    private static final Set<String> DNS_TYPES = set("local", "tcp", "udp", "tls", "https", "quic", "fakeip");

    /** The tun inbound, or null when the configuration has none. */
    final JSONObject tunInbound;

    private CoreConfig(JSONObject tunInbound) {
        this.tunInbound = tunInbound;
    }

    static CoreConfig parse(String content) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(content);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        JSONObject tun = null;
        Set<String> inboundTags = new HashSet<>();
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            String type = inbound.optString("type");
            if (!INBOUND_TYPES.contains(type)) throw new Exception("inbounds[" + i + "]: unknown inbound type: " + type);
            addTag(inboundTags, inbound, "inbound", i);
            int port = inbound.optInt("listen_port", 0);
            if (port < 0 || port > 65535) throw new Exception("inbounds[" + i + "]: invalid listen_port: " + port);
            if (type.equals("tun")) {
                if (tun != null) throw new Exception("inbounds[" + i + "]: only one tun inbound is supported");
                if (inbound.optJSONArray("address") == null) throw new Exception("inbounds[" + i + "]: missing tun address");
                tun = inbound;
            }
        }

        Set<String> outboundTags = new HashSet<>();
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("missing outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String type = outbound.optString("type");
            if (!OUTBOUND_TYPES.contains(type)) throw new Exception("outbounds[" + i + "]: unknown outbound type: " + type);
            addTag(outboundTags, outbound, "outbound", i);
            boolean remote = !type.equals("direct") && !type.equals("block") && !type.equals("urltest") && !type.equals("selector");
            if (remote && (outbound.optString("server").isEmpty() || outbound.optInt("server_port", 0) <= 0)) {
                throw new Exception("outbounds[" + i + "]: missing server address");
            }
        }
        for (int i = 0; i < outbounds.length(); i++) {
            JSONArray members = outbounds.getJSONObject(i).optJSONArray("outbounds");
            for (int j = 0; members != null && j < members.length(); j++) {
                requireTag(outboundTags, members.getString(j), "outbounds[" + i + "]");
            }
        }

        JSONObject dns = root.optJSONObject("dns");
        if (dns != null) {
            Set<String> serverTags = new HashSet<>();
            JSONArray servers = dns.optJSONArray("servers");
            for (int i = 0; servers != null && i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                String type = server.optString("type");
                if (!DNS_TYPES.contains(type)) throw new Exception("dns.servers[" + i + "]: unknown server type: " + type);
                addTag(serverTags, server, "dns server", i);
                if (server.has("detour")) requireTag(outboundTags, server.getString("detour"), "dns.servers[" + i + "]");
            }
            JSONArray rules = dns.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (rule.has("server")) requireTag(serverTags, rule.getString("server"), "dns.rules[" + i + "]");
            }
            if (dns.has("final")) requireTag(serverTags, dns.getString("final"), "dns");
        }

        JSONObject route = root.optJSONObject("route");
        if (route != null) {
            JSONArray rules = route.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (rule.has("outbound")) requireTag(outboundTags, rule.getString("outbound"), "route.rules[" + i + "]");
                JSONArray inboundRefs = rule.optJSONArray("inbound");
                for (int j = 0; inboundRefs != null && j < inboundRefs.length(); j++) {
                    requireTag(inboundTags, inboundRefs.getString(j), "route.rules[" + i + "]");
                }
            }
            if (route.has("final")) requireTag(outboundTags, route.getString("final"), "route");
        }
        return new CoreConfig(tun);
    }

    private static void addTag(Set<String> tags, JSONObject item, String kind, int index) throws Exception {
        String tag = item.optString("tag");
        if (!tag.isEmpty() && !tags.add(tag)) throw new Exception(kind + "[" + index + "]: duplicate tag: " + tag);
    }

    private static void requireTag(Set<String> tags, String tag, String where) throws Exception {
        if (!tags.contains(tag)) throw new Exception(where + ": tag not found: " + tag);
    }

    private static Set<String> set(String... items) {
        Set<String> out = new HashSet<>();
        for (String item : items) out.add(item);
        return out;
    }
}
