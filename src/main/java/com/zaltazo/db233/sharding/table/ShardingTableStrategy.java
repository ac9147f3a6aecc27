package com.zaltazo.db233.sharding.table;

/**
 * Returns the table index for an id within the given base table.
 */
public interface ShardingTableStrategy {

    /**
     * @param baseTableName  基本表名字
     * @param toShardingId 分表ID
     * @return 分表后序号
     */
    int calculate(String baseTableName, Number toShardingId);

}
