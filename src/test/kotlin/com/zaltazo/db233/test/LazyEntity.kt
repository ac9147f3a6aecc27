/*
 * Entity for CrudManager's lazy registration; its key column is code, and the field text maps to
 * the column label.
 */
package com.zaltazo.db233.test

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/** registered only by LibraryPartsTest's lazy call */
@Entity
@Table(name = "t_lazy")
class LazyEntity {
    @Id
    var code: String = ""

    @Column(name = "label")
    var text: String? = null
}
