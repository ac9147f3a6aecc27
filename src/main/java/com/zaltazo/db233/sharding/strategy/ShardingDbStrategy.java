package com.zaltazo.db233.sharding.strategy;

/**
 * 分库模式下最重要策略, 分区算法
 * */
public interface ShardingDbStrategy {

    /**
     * calculate db num
     * @param toShardingId id to shard by, converted to its string form
     * @return db num
     */
    default int calculateDbId(Number toShardingId) {
        // String.valueOf turns a null id into "null", so implementations must cope with
        // non-numeric strings.
        var toShardingValue = String.valueOf(toShardingId);
        return calculateDbId(toShardingValue);
    }

    /**
     * calculate select database num
     * @param toShardingValue value to shard by
     * @return int
     */
    int calculateDbId(String toShardingValue);

}
