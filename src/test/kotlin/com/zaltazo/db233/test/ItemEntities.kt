package com.zaltazo.db233.test

import java.time.LocalDateTime
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.Lob
import javax.persistence.Table

enum class ItemKind { SMALL, BIG }

/** Three states of one entity, each a table t_item the next one changes. */
@Entity
@Table(name = "t_item", indexes = [Index(name = "idx_item_name", columnList = "name")])
class ItemV1 {
    @Id
    @Column
    var id: Long = 0

    @Column(length = 40)
    var name: String? = null

    @Column
    @Lob
    var note: String? = null
}

/** note dropped, level, kind and since added with their initial values */
@Entity
@Table(name = "t_item", indexes = [Index(name = "idx_item_name", columnList = "name")])
open class ItemV2 {
    @Id
    @Column
    var id: Long = 0

    @Column(length = 40)
    var name: String? = null

    @Column
    var level: Int = 7

    @Column
    var kind: ItemKind = ItemKind.BIG

    @Column
    var since: LocalDateTime = LocalDateTime.of(2020, 1, 2, 3, 4, 5)
}

/** the columns of ItemV2 and one more index */
@Entity
@Table(
    name = "t_item",
    indexes = [Index(name = "idx_item_name", columnList = "name"), Index(name = "idx_item_level_name", columnList = "level, name")]
)
class ItemV3 : ItemV2()
