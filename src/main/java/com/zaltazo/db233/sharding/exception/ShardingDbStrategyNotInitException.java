/*
 * Checked exception whose message asks to initialise the ShardingDbStrategy, naming the group.
 */
package com.zaltazo.db233.sharding.exception;

public class ShardingDbStrategyNotInitException extends Exception {

    public ShardingDbStrategyNotInitException(String name) {
        super(String.format("you must init your ShardingDbStrategy first. groupName = %s", name));
    }

}
