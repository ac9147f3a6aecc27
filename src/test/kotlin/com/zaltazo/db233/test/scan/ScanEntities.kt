package com.zaltazo.db233.test.scan

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "t_scan_a")
class ScanA {
    @Id
    @Column
    var id: Long = 0
}

@Entity
@Table(name = "t_scan_b")
class ScanB {
    @Id
    @Column
    var id: Long = 0
}

/** left out by the scan filter: abstract */
@Entity
@Table(name = "t_scan_abstract")
abstract class ScanAbstract {
    @Id
    @Column
    var id: Long = 0
}

/** left out by the scan filter: no @Entity */
@Table(name = "t_scan_plain")
class ScanPlain {
    @Id
    @Column
    var id: Long = 0
}
