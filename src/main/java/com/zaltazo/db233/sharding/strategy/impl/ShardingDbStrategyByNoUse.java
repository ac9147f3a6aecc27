/*
 * Disables database sharding: every value, null included, maps to database 0; the shared instance
 * holds no state.
 */
package com.zaltazo.db233.sharding.strategy.impl;

import com.zaltazo.db233.sharding.strategy.ShardingDbStrategy;

/**
 * 不分库, 始终返回 0
 */
public class ShardingDbStrategyByNoUse implements ShardingDbStrategy {

    public static final ShardingDbStrategy instance = new ShardingDbStrategyByNoUse();

    @Override
    public int calculateDbId(String toShardingValue) {
        return 0;
    }

}
