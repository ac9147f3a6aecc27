/*
 * Maps a test player to table t_player for the repository tests; its loaded flag has no column and
 * is set only by the afterLoadFromDb hook, which tests check after reads.
 */
package com.zaltazo.db233.test

import com.example.autodb.AbstractEntity
import com.zaltazo.db233.autodb.annotation.NoColumn
import java.time.LocalDateTime
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/** a since that the repository tests give their players */
val PLAYER_SINCE: LocalDateTime = LocalDateTime.of(2024, 5, 6, 7, 8, 9)

@Entity
@Table(name = "t_player")
class Player() : AbstractEntity<Long>() {
    @Id
    @Column
    var id: Long = 0

    @Column(length = 64)
    var name: String? = null

    @Column
    var level: Int = 1

    @Column
    var since: LocalDateTime? = null

    @NoColumn
    var loaded: Boolean = false

    constructor(id: Long, name: String) : this() {
        this.id = id
        this.name = name
    }

    // The sync repository test asserts loaded is true on every row read back, so reads must invoke
    // this hook.
    override fun afterLoadFromDb() {
        loaded = true
    }
}
