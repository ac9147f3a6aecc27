/*
 * Sorts SQL strings into named categories using predicate rules held in one shared map that
 * callers add and remove at runtime. Rules are tried in insertion order, the first match wins, and
 * strings no rule matches land under "Other".
 */
package com.zaltazo.db233.sql

object SqlSenseUtils {

    @JvmStatic
    fun classifySQL(sqlList: List<String>): Map<String, List<String>> {
        val classifiedSQL: MutableMap<String, MutableList<String>> = mutableMapOf()

        for (sql in sqlList) {
            val type = classify(sql)

            if (!classifiedSQL.containsKey(type)) {
                classifiedSQL[type] = mutableListOf()
            }
            // sql type list
            classifiedSQL[type]?.add(sql)
        }
        // Keys follow the order in which each category first appears in the input, and an empty
        // input gives an empty map.
        return classifiedSQL
    }

    @JvmStatic
    fun addClassificationRule(category: String, rule: (String) -> Boolean) {
        // Re-adding an existing category swaps its rule but keeps its original place in the check
        // order.
        classificationRules[category] = rule
    }

    @JvmStatic
    fun removeClassificationRule(category: String) {
        classificationRules.remove(category)
    }

    /**
     * category -> rule, checked in insertion order; the first matching rule decides the category
     */
    private val classificationRules: MutableMap<String, (String) -> Boolean> = mutableMapOf()

    private fun classify(sql: String): String {
        for ((category, rule) in classificationRules) {
            if (rule(sql)) {
                return category
            }
        }
        // Also the result for every string when no rules are registered.
        return "Other"
    }

}
