/*
 * Picks a database by dividing the sharding value by one million; values failing the number check,
 * or negative, go to database 0.
 */
package com.zaltazo.db233.sharding.strategy.impl;

import com.zaltazo.db233.sharding.strategy.ShardingDbStrategy;
import com.zaltazo.db233.utils.StringUtilsForDb233;

/**
 * 根据百万规则来分库
 */
public class ShardingDbStrategy100w implements ShardingDbStrategy {

    public static final ShardingDbStrategy instance = new ShardingDbStrategy100w();

    @Override
    public int calculateDbId(String toShardingValue) {
        if (StringUtilsForDb233.isNotNumber(toShardingValue)) {
            return 0;
        }

        long toShardingNumber = Long.parseLong(toShardingValue.trim());
        if (toShardingNumber < 0) {
            return 0;
        }

        final int divide = 1000000;

        // Integer division truncates: 2,500,000 / 1,000,000 gives database 2, and 999,999 gives 0.
        return (int) (toShardingNumber / divide);
    }

}
