/*
 * Holds a routing rule as a Parcelable data class whose every field has a default, so RuleEntity()
 * is an empty rule with id 0, which the insert adapter turns into a new rowid. It also declares
 * the Dao contract that RuleEntity_Dao_Impl implements. packages and networkType are collections
 * that RuleEntityAdapters store as text columns.
 */
package io.nekohasekai.sagernet.database

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A routing rule (table "rules"). The constructor order is the column order that
 * RuleEntity_Dao_Impl reads.
 */
@Parcelize
data class RuleEntity(
    var id: Long = 0L,
    var name: String = "",
    var userOrder: Long = 0L,
    var enabled: Boolean = false,
    var domains: String = "",
    var ip: String = "",
    var port: String = "",
    var sourcePort: String = "",
    var network: String = "",
    var source: String = "",
    var protocol: String = "",
    var attrs: String = "",
    var outbound: Long = 0L,
    var reverse: Boolean = false,
    var redirect: String = "",
    var packages: List<String> = listOf(),
    var ssid: String = "",
    var networkType: Set<String> = setOf(),
) : Parcelable {

    /**
     * SagerDatabase_Impl builds one implementation of this on the first rulesDao() call and
     * returns it from every later call.
     */
    interface Dao {
        fun createRule(rule: RuleEntity): Long
        fun insert(rules: List<RuleEntity>)
        fun deleteRule(rule: RuleEntity)
        fun deleteRules(rules: List<RuleEntity>)
        fun updateRule(rule: RuleEntity)
        fun updateRules(rules: List<RuleEntity>)
        fun checkVpnNeeded(): List<RuleEntity>
        fun allRules(): List<RuleEntity>
        fun enabledRules(enabled: Boolean): List<RuleEntity>
        fun nextOrder(): Long?
        fun getById(ruleId: Long): RuleEntity?
        fun deleteById(ruleId: Long): Int
        fun reset()
        fun enableAll(enabled: Boolean)
    }
}
