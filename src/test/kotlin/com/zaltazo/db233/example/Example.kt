/*
 * Defines a small entity on AbstractEntity and runs it against the test database through AutoDb
 * and a synchronous repository.
 */
package com.zaltazo.db233.example

import com.example.autodb.AbstractEntity
import com.example.autodb.AutoDb
import com.zaltazo.db233.crud.impl.CrudRepositoryBySync
import com.zaltazo.db233.test.TestDb
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "example_note")
class Note : AbstractEntity<Long>() {
    @Id
    @Column
    var id: Long = 0

    /**
     * Length 100 becomes the length that EntityUtils adds to this column's VARCHAR type.
     */
    @Column(length = 100)
    var text: String? = null
}

/**
 * Keeps the table in step with Note, then saves, reads back and deletes one note.
 */
fun main() {
    val dataSource = TestDb.dataSource()
    AutoDb.create().addDataSource(dataSource).runByClass(Note::class.java)

    val repository = CrudRepositoryBySync(dataSource)
    repository.save(Note().apply { id = 1; text = "hello from db233" })
    // The key is given as a Long, the type of the @Id field; !! throws if no row came back.
    val note = repository.selectOne(Note::class.java, 1L)!!
    println("read back: id=${note.id}, text=${note.text}")
    repository.delete(note)
}
