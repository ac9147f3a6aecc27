package com.zaltazo.db233.crud.impl.dto

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * 数据库操作日志
 * @param operation 操作类型
 * @param className 实体类名
 * @param entityJson 实体JSON字符串
 */
@Serializable
class DbOperationLog(
    val operation : String,
    val className : String,
    @Contextual val entityJson : String,
)
