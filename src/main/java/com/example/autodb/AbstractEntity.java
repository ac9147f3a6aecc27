package com.example.autodb;

import com.zaltazo.db233.crud.utils.EntityUtils;
import com.zaltazo.db233.db.Db;
import com.zaltazo.db233.utils.FieldUtilsForDb233;
import com.zaltazo.db233.utils.ReflectUtilsForDb233;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Id;
import javax.sql.DataSource;

/**
 * Base of the entities the repositories save. It holds no field, so it adds no column.
 *
 * @param <PK> type of the @Id field
 */
public abstract class AbstractEntity<PK> {

    /**
     * @return the value of the @Id field, or null when the class has none
     */
    @SuppressWarnings("unchecked")
    public PK getPrimaryKey() {
        for (Field field : FieldUtilsForDb233.getAllDeclaredFields(getClass())) {
            if (field.isAnnotationPresent(Id.class)) {
                return (PK) ReflectUtilsForDb233.getFieldValue(this, field);
            }
        }
        return null;
    }

    /**
     * Inserts the row, or updates the row that has the same primary key.
     *
     * @return true when a row was written
     */
    public boolean saveToDbInner(DataSource dataSource) throws SQLException {
        Map<String, Object> columnToValueMap = EntityUtils.getAllColumnToValueMap(this);
        List<String> columnList = new ArrayList<>(columnToValueMap.keySet());
        List<String> updateList = new ArrayList<>();
        for (String column : columnList) {
            updateList.add(column + " = VALUES(" + column + ")");
        }
        String sql = "INSERT INTO " + EntityUtils.getTableName(getClass())
                + " (" + String.join(", ", columnList) + ")"
                + " VALUES (" + String.join(", ", Collections.nCopies(columnList.size(), "?")) + ")"
                + " ON DUPLICATE KEY UPDATE " + String.join(", ", updateList);
        return new Db(dataSource).executeUpdate(sql, columnToValueMap.values().toArray()) > 0;
    }

    /**
     * Called by the repositories after the entity is read from the database.
     */
    public void afterLoadFromDb() {
    }
}
