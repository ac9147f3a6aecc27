package com.zaltazo.db233.test

import com.example.autodb.AbstractEntity
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.Table

/** the key column is named by @Column */
@Entity
@Table(name = "t_tag")
class Tag : AbstractEntity<Long>() {
    @Id
    @Column(name = "tag_id")
    var id: Long = 0

    @Column
    var label: String? = null
}

/** @Table without a name: the table is named after the class */
@Entity
@Table(indexes = [Index(name = "ix_memo_title", columnList = "title")])
class Memo : AbstractEntity<Long>() {
    @Id
    var id: Long = 0

    @Column
    var title: String? = null
}

/** a SMALLINT key, null in a new instance */
@Entity
@Table(name = "t_badge")
class Badge : AbstractEntity<Short>() {
    @Id
    var id: Short? = null

    @Column
    var label: String? = null
}

data class MemberKey(@field:Column var guildId: Long = 0, @field:Column(name = "user_id") var userId: Long = 0)

/** a composite key, on a table the test creates */
@Entity
@Table(name = "t_member")
class Member : AbstractEntity<MemberKey>() {
    @Id
    var key = MemberKey()

    @Column
    var role: String? = null
}
