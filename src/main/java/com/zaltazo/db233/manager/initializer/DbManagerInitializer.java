package com.zaltazo.db233.manager.initializer;

import com.zaltazo.db233.db.Db;

import java.util.Arrays;
import java.util.List;

/**
 * DbManagerInitializer
 * 入参配置，初始化多个,分组的
 * groupA: lineA
 * groupB: lineA
 *
 */
public interface DbManagerInitializer {

    /**
     * 配置 config db 进行数据库初始化
     *
     * @param configDb
     * @param groupNames
     * @throws Exception
     */
    default void initByConfigDb(Db configDb, String... groupNames) throws Exception {
        // An empty call gives an empty list. The list is fixed-size and backed by the varargs
        // array, so implementations must not add to it or remove from it.
        List<String> groupNameList = Arrays.asList(groupNames);
        // Delegates so that both overloads share a single implementation.
        initByConfigDb(configDb, groupNameList);
    }

    /**
     * 配置 config db 进行数据库初始化
     *
     * @param configDb
     * @param groupNameList
     * @throws Exception
     */
    void initByConfigDb(Db configDb, List<String> groupNameList) throws Exception;

}
