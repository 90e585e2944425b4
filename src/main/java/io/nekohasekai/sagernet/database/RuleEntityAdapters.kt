/*
 * Room adapters that write RuleEntity rows to the rules table. Insert and update share bindRule,
 * which fills the 18 column placeholders in table order. Update then binds the id again at
 * placeholder 19 for its WHERE clause, using the index bindRule returns. Delete binds only the id,
 * so the other fields of the passed rule are ignored.
 */
package io.nekohasekai.sagernet.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Binds the 18 columns of a rule in table order, starting at index 1; returns the next index. */
private fun bindRule(statement: SQLiteStatement, entity: RuleEntity): Int {
    // Bound as is. The insert query wraps it in nullif, and the update query sets it to the same
    // value it matches on.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.userOrder)
    statement.bindLong(4, if (entity.enabled) 1L else 0L)
    statement.bindText(5, entity.domains)
    statement.bindText(6, entity.ip)
    statement.bindText(7, entity.port)
    statement.bindText(8, entity.sourcePort)
    statement.bindText(9, entity.network)
    statement.bindText(10, entity.source)
    statement.bindText(11, entity.protocol)
    statement.bindText(12, entity.attrs)
    statement.bindLong(13, entity.outbound)
    statement.bindLong(14, if (entity.reverse) 1L else 0L)
    statement.bindText(15, entity.redirect)
    statement.bindText(16, ListConverter.fromList(entity.packages))
    statement.bindText(17, entity.ssid)
    // Joined with commas: setOf("wifi", "mobile") gives "wifi,mobile", and an empty set gives "",
    // which toSet reads back as an empty set.
    statement.bindText(18, StringCollectionConverter.fromSet(entity.networkType))
    return 19
}

/** An id of 0 is bound as NULL, so SQLite assigns the next rowid. */
class RuleEntityInsertAdapter : EntityInsertAdapter<RuleEntity>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `rules` (`id`,`name`,`userOrder`,`enabled`,`domains`,`ip`,`port`,`sourcePort`,`network`,`source`,`protocol`,`attrs`,`outbound`,`reverse`,`redirect`,`packages`,`ssid`,`networkType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: RuleEntity) {
        bindRule(statement, entity)
    }
}

class RuleEntityDeleteAdapter : EntityDeleteOrUpdateAdapter<RuleEntity>() {
    override fun createQuery(): String = "DELETE FROM `rules` WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: RuleEntity) {
        statement.bindLong(1, entity.id)
    }
}

class RuleEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<RuleEntity>() {
    override fun createQuery(): String =
        "UPDATE OR ABORT `rules` SET `id` = ?,`name` = ?,`userOrder` = ?,`enabled` = ?,`domains` = ?,`ip` = ?,`port` = ?,`sourcePort` = ?,`network` = ?,`source` = ?,`protocol` = ?,`attrs` = ?,`outbound` = ?,`reverse` = ?,`redirect` = ?,`packages` = ?,`ssid` = ?,`networkType` = ? WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: RuleEntity) {
        // bindRule returns 19, the WHERE placeholder. A rule whose id has no row updates nothing.
        statement.bindLong(bindRule(statement, entity), entity.id)
    }
}
