package com.zaltazo.db233.test

import com.example.autodb.AbstractEntity
import com.zaltazo.db233.autodb.annotation.NoColumn
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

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

    @NoColumn
    var loaded: Boolean = false

    constructor(id: Long, name: String) : this() {
        this.id = id
        this.name = name
    }

    override fun afterLoadFromDb() {
        loaded = true
    }
}
