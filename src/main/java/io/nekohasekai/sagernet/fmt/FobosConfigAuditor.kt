/*
 * Checks a generated core JSON config against the FOBOS defaults and logs the findings. `audit`
 * parses the text once and runs four checks over the same root object: DNS, routing, policy and
 * inbounds. Each check returns a list of readable issue strings. The lists are joined into one
 * warning, or into a pass message when all are empty. It then parses the text again on its own to
 * log a compact summary. Neither step throws, because each is wrapped in `runCatching`.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.parseJson

object FobosConfigAuditor {

    /**
     * Entry point, called with the final config text. It only logs and returns nothing, so its
     * results never change the config that is used.
     */
    fun audit(configJson: String) {
        // Any exception from parsing or from a check becomes a single issue instead. This includes
        // a non-object root, or `asInt`/`asBoolean`/`asJsonObject` on an unexpected shape. All
        // other findings for that run are then lost.
        val issues = runCatching {
            val root = configJson.parseJson().asJsonObject
            buildList {
                addAll(auditDns(root))
                addAll(auditRouting(root))
                addAll(auditPolicy(root))
                addAll(auditInbounds(root))
            }
        }.getOrElse {
            listOf("config-json: unable to audit generated core JSON: ${it.message}")
        }

        if (issues.isNotEmpty()) {
            Logs.w("FOBOS config audit:\n" + issues.joinToString("\n"))
        } else {
            Logs.i("FOBOS config audit passed")
        }

        // Runs separately from the audit, so a summary failure still lets the audit result be
        // logged, and the reverse also holds.
        runCatching {
            Logs.i("FOBOS config summary:\n" + summarizeConfig(configJson))
        }.onFailure {
            Logs.w("FOBOS config summary unavailable: ${it.message.orEmpty()}")
        }
    }

    /**
     * Returns early with one issue when the `dns` block or its `servers` array is absent. All
     * other DNS findings are skipped in that case.
     */
    private fun auditDns(root: JsonObject): List<String> {
        val dns = root.getAsJsonObject("dns") ?: return listOf("dns: missing DNS block")
        val servers = dns.getAsJsonArray("servers") ?: return listOf("dns: missing DNS servers")
        // Servers may be plain strings or objects with an `address`. Both are collected
        // lowercased, but this list is used only for the diagnostic-resolver check.
        val addresses = servers.mapNotNull { item ->
            when {
                item.isJsonPrimitive -> item.asString
                item.isJsonObject -> item.asJsonObject["address"]?.asString
                else -> null
            }
        }.map { it.lowercase() }

        val issues = mutableListOf<String>()
        // No diagnostic VPS resolver is configured, so these checks never match.
        val diagnosticVpsDns = FobosDeployment.DIAGNOSTIC_VPS_DNS.lowercase()
        if (diagnosticVpsDns.isNotBlank() && diagnosticVpsDns in addresses) {
            issues += "dns: diagnostic VPS TCP/53 resolver leaked into runtime config"
        }
        // Flags an object server whose address is a runtime resolver but which is tagged
        // `dns-direct`. Plain-string servers have no tag, so they can never match here.
        val hasDirectDnsTunneled = servers.any { item ->
            item.isJsonObject && run {
                val address =
                    item.asJsonObject["address"]?.asString?.lowercase() ?: return@run false
                if (isRuntimeDnsAddress(address, diagnosticVpsDns)) {
                    item.asJsonObject["tag"]?.asString == "dns-direct"
                } else {
                    false
                }
            }
        }
        if (hasDirectDnsTunneled) {
            issues += "dns: runtime resolver must stay inside the tunnel; direct TCP/53 is unstable on mobile networks"
        }
        val leakedPublicDns = servers.mapNotNull {
            val address = dnsServerAddress(it) ?: return@mapNotNull null
            if (!it.isJsonObject) return@mapNotNull null
            if (it.asJsonObject["tag"]?.asString != "dns-direct") return@mapNotNull null
            address.takeIf { value -> value in publicDns || isRuntimeDnsAddress(value, diagnosticVpsDns) }
        }.distinct()
        if (leakedPublicDns.isNotEmpty()) {
            issues += "dns: public resolver leaked into direct config: " + leakedPublicDns.joinToString(", ")
        }

        // These two checks apply only when DNS routing is on and `routeMode` is 0. In every other
        // mode the emergency and sensitive-domain resolvers are not required.
        if (DataStore.enableDnsRouting && DataStore.routeMode == 0) {
            val hasTunnelEmergency = servers.any { item ->
                if (!item.isJsonObject) return@any false
                val address =
                    item.asJsonObject["address"]?.asString?.lowercase() ?: return@any false
                isRuntimeDnsAddress(address, diagnosticVpsDns) &&
                    item.asJsonObject["tag"]?.asString != "dns-direct"
            }
            if (!hasTunnelEmergency) {
                issues += "dns: tunneled emergency resolver is missing"
            }
            val sensitive = FobosRoutingDefaults.fallbackSensitiveDomains.toSet()
            if (sensitive.isNotEmpty()) {
                // One server must meet all of the following: a runtime address, a tag other than
                // `dns-direct`, `cacheStrategy` exactly `CacheEnabled`, and at least one `domains`
                // entry in the sensitive set. A server that meets only some of these does not
                // count.
                val hasStabilizedSensitiveResolver = servers.any { item ->
                    if (!item.isJsonObject) return@any false
                    val address =
                        item.asJsonObject["address"]?.asString?.lowercase() ?: return@any false
                    if (!isRuntimeDnsAddress(address, diagnosticVpsDns)) return@any false
                    if (item.asJsonObject["tag"]?.asString == "dns-direct") return@any false
                    if (item.asJsonObject["cacheStrategy"]?.asString != "CacheEnabled") {
                        return@any false
                    }
                    dnsServerDomains(item).any { it in sensitive }
                }
                if (!hasStabilizedSensitiveResolver) {
                    issues += "dns: fallback-sensitive domains must use stabilized tunneled DNS"
                }
            }
        }

        return issues
    }

    /**
     * Scans the rules in order and records the first index of an app-proxy rule and of a direct
     * rule. It also records whether a UDP/443 block exists. These are then turned into issues. A
     * missing `routing.rules` gives a single issue.
     */
    private fun auditRouting(root: JsonObject): List<String> {
        val rules = root.getAsJsonObject("routing")?.getAsJsonArray("rules")
            ?: return listOf("routing: missing route rules")
        val appProxyDomains = FobosRoutingDefaults.appProxyDomains.toSet()
        val directDomains = FobosRoutingDefaults.directDomains.toSet()
        var appProxyIndex = Int.MAX_VALUE
        var directIndex = Int.MAX_VALUE
        // Starts as satisfied when there are no TCP-only domains, so the block rule is only
        // demanded when such domains exist.
        var hasUdp443Block = FobosRoutingDefaults.tcpOnlyAppDomains.isEmpty()

        rules.forEachIndexed { index, item ->
            if (!item.isJsonObject) return@forEachIndexed
            val rule = item.asJsonObject
            val domains = ruleDomains(rule).toSet()
            val outbound = rule["outboundTag"]?.asString
            val balancer = rule["balancerTag"]?.asString
            val network = rule["network"]?.asString.orEmpty()
            val port = rule["port"]?.asString.orEmpty()

            // An app-proxy rule is one that names an app proxy domain and sends traffic to an
            // outbound tag starting with `proxy`, or to any balancer.
            if (domains.any { it in appProxyDomains } &&
                (outbound?.startsWith("proxy") == true || balancer != null)
            ) {
                appProxyIndex = minOf(appProxyIndex, index)
            }
            if (domains.any { it in directDomains } && outbound == "bypass") {
                directIndex = minOf(directIndex, index)
            }
            // The block must match exactly: outbound `block`, network string `udp` and port string
            // `443`. A rule with port `443,80` or network `tcp,udp` is not counted.
            if (domains.any { it in FobosRoutingDefaults.tcpOnlyAppDomains } &&
                outbound == "block" && network == "udp" && port == "443"
            ) {
                hasUdp443Block = true
            }
        }

        return buildList {
            if (appProxyDomains.isNotEmpty() && appProxyIndex == Int.MAX_VALUE) {
                add("routing: app proxy domains are absent")
            }
            if (directDomains.isNotEmpty() && directIndex == Int.MAX_VALUE) {
                add("routing: RU direct domains are absent")
            }
            // Order matters because earlier rules win. An app proxy rule at index 5 and a direct
            // rule at index 2 gives 5 > 2, so it is reported.
            if (appProxyIndex > directIndex) {
                add("routing: app proxy rules are placed after RU direct rules")
            }
            if (!hasUdp443Block) {
                add("routing: TCP-only UDP/443 block rule is absent")
            }
        }
    }

    /**
     * Reads `policy.levels."0".connIdle`. A missing level or a missing value is reported on its
     * own and stops this check.
     */
    private fun auditPolicy(root: JsonObject): List<String> {
        val policyLevel = root.getAsJsonObject("policy")
            ?.getAsJsonObject("levels")
            ?.getAsJsonObject("0")
            ?: return listOf("policy: missing level 0")
        val connIdle = policyLevel["connIdle"]?.asInt
            ?: return listOf("policy: missing connIdle")
        val issues = mutableListOf<String>()
        // The limit is inclusive. A `connIdle` of 360 passes and 361 is reported.
        if (connIdle > 360) {
            issues.add("policy: connIdle=$connIdle is too high for mobile stale-connection recovery")
        }
        return issues
    }

    /**
     * A missing `inbounds` array is not an issue here. One issue is added per inbound that has
     * sniffing enabled while FakeDNS is off, so two such inbounds give two identical lines.
     */
    private fun auditInbounds(root: JsonObject): List<String> {
        val inbounds = root.getAsJsonArray("inbounds") ?: return emptyList()
        return buildList {
            inbounds.forEach { item ->
                val sniffing = item.asJsonObject.getAsJsonObject("sniffing") ?: return@forEach
                val enabled = sniffing["enabled"]?.asBoolean ?: return@forEach
                if (enabled && !DataStore.enableFakeDns) {
                    add("inbound: sniffing is enabled while FakeDNS is disabled")
                }
            }
        }
    }

    /**
     * Rules may list domains under either `domains` or `domain`. Both are merged, keeping order
     * and duplicates.
     */
    private fun ruleDomains(rule: JsonObject): List<String> {
        return buildList {
            rule.getAsJsonArray("domains")?.forEach { add(it.asString) }
            rule.getAsJsonArray("domain")?.forEach { add(it.asString) }
        }
    }

    /**
     * Produces a multi-line text for the log. It stops at the first missing section, checked in
     * the order routing, outbounds, inbounds, and returns only that marker, such as
     * `routing=missing`. DNS and policy are optional here, and absent policy values print as -1.
     */
    private fun summarizeConfig(configJson: String): String {
        val root = configJson.parseJson().asJsonObject
        val servers = root.getAsJsonObject("dns")?.getAsJsonArray("servers")
            ?.mapNotNull { dnsServerAddress(it) }
            .orEmpty()
        val rules = root.getAsJsonObject("routing")?.getAsJsonArray("rules")
            ?: return "routing=missing"
        val outbounds = root.getAsJsonArray("outbounds")
            ?: return "outbounds=missing"
        val inbounds = root.getAsJsonArray("inbounds")
            ?: return "inbounds=missing"
        val policyLevel = root.getAsJsonObject("policy")
            ?.getAsJsonObject("levels")
            ?.getAsJsonObject("0")
        return buildString {
            appendLine("dnsServers=${servers.size} addresses=${servers.distinct().joinToString(",")}")
            appendLine("dnsTcpDirectTagged=${tcpDirectTagged(root)}")
            appendLine("dnsFobosTunneled=${fobosTunneled(root)}")
            appendLine(
                "routingRules=${rules.size()} directDomains=${FobosRoutingDefaults.directDomains.size} " +
                        "proxyDomains=${FobosRoutingDefaults.appProxyDomains.size} " +
                        "remoteDnsDomains=${FobosRoutingDefaults.remoteDnsAppDomains.size}"
            )
            appendLine(
                "policy0=handshake:${policyLevel?.get("handshake")?.asInt ?: -1}," +
                        "connIdle:${policyLevel?.get("connIdle")?.asInt ?: -1}," +
                        "uplinkOnly:${policyLevel?.get("uplinkOnly")?.asInt ?: -1}," +
                        "downlinkOnly:${policyLevel?.get("downlinkOnly")?.asInt ?: -1}"
            )
            append("inbounds=${inbounds.size()} outbounds=${outbounds.size()}")
            appendLine()
            appendLine("firstRules:")
            // Only the first 12 rules are listed. Each shows its outbound tag (or balancer tag, or
            // `-`), counts of domains and IPs, and up to three sample domains joined by `|`.
            rules.take(12).forEachIndexed { index, item ->
                if (!item.isJsonObject) return@forEachIndexed
                val rule = item.asJsonObject
                val tag = rule["outboundTag"]?.asString
                    ?: rule["balancerTag"]?.asString
                    ?: "-"
                val domains = ruleDomains(rule)
                val ipCount = rule.getAsJsonArray("ip")?.size() ?: 0
                val network = rule["network"]?.asString ?: "-"
                val port = rule["port"]?.asString ?: "-"
                appendLine(
                    "#$index out=$tag network=$network port=$port domains=${domains.size} " +
                            "ips=$ipCount sample=${domains.take(3).joinToString("|")}"
                )
            }
            // Outbounds go on one line as `tag:protocol` pairs, again capped at 12, with `-` for a
            // missing field.
            append("outbounds:")
            outbounds.take(12).forEach { item ->
                if (!item.isJsonObject) return@forEach
                val outbound = item.asJsonObject
                append(" ${outbound["tag"]?.asString ?: "-"}:${outbound["protocol"]?.asString ?: "-"}")
            }
        }.trim()
    }

    private fun dnsServerAddress(item: JsonElement): String? {
        val address = when {
            item.isJsonPrimitive -> item.asString
            item.isJsonObject -> item.asJsonObject["address"]?.asString
            else -> null
        }
        return address?.lowercase()
    }

    // A runtime resolver is a TCP one that is neither public, diagnostic nor a profile DNS endpoint;
    // the fallback resolver always counts.
    private fun isRuntimeDnsAddress(address: String, diagnosticVpsDns: String): Boolean {
        if (!address.startsWith("tcp://")) return false
        if (address == FobosDeployment.TUNNELED_FALLBACK_DNS.lowercase()) return true
        if (address in publicDns) return false
        if (diagnosticVpsDns.isNotBlank() && address == diagnosticVpsDns) return false
        return !FobosDeployment.isProfileDnsEndpoint(address)
    }

    /**
     * Returns only the string entries of a server's `domains` array. Non-object servers and
     * non-string entries yield nothing.
     */
    private fun dnsServerDomains(item: JsonElement): List<String> {
        if (!item.isJsonObject) return emptyList()
        val domains = item.asJsonObject.getAsJsonArray("domains") ?: return emptyList()
        return domains.mapNotNull { domain ->
            if (domain.isJsonPrimitive) domain.asString else null
        }
    }

    private fun tcpDirectTagged(root: JsonObject): Int {
        val servers = root.getAsJsonObject("dns")?.getAsJsonArray("servers") ?: return 0
        return servers.count { item ->
            if (!item.isJsonObject) return@count false
            val address = item.asJsonObject["address"]?.asString?.lowercase() ?: return@count false
            address.startsWith("tcp://") &&
                item.asJsonObject["tag"]?.asString == "dns-direct"
        }
    }

    /**
     * Counts the same servers that satisfy the emergency-resolver check in `auditDns`: a runtime
     * address and not tagged `dns-direct`. It feeds the `dnsFobosTunneled` summary line.
     */
    private fun fobosTunneled(root: JsonObject): Int {
        val diagnosticVpsDns = FobosDeployment.DIAGNOSTIC_VPS_DNS.lowercase()
        val servers = root.getAsJsonObject("dns")?.getAsJsonArray("servers") ?: return 0
        return servers.count { item ->
            if (!item.isJsonObject) return@count false
            val address = item.asJsonObject["address"]?.asString?.lowercase() ?: return@count false
            if (!isRuntimeDnsAddress(address, diagnosticVpsDns)) return@count false
            item.asJsonObject["tag"]?.asString != "dns-direct"
        }
    }

    private val publicDns = setOf(
        "1.1.1.1",
        "1.0.0.1",
        "8.8.8.8",
        "8.8.4.4",
        "9.9.9.9",
        "223.5.5.5",
        "tcp://1.1.1.1",
        "tcp://1.0.0.1",
        "tcp://8.8.8.8",
        "tcp://8.8.4.4",
        "tcp://9.9.9.9",
        "tcp://223.5.5.5",
        "https://1.1.1.1/dns-query",
        "https://dns.google/dns-query"
    )
}
