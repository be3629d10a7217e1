package com.jalvivik.example.mapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * Statements on the whole note table, which the SQL configuration must refuse.
 */
public interface FullTableMapper {

    @Update("UPDATE note SET content = #{content}")
    int updateAll(@Param("content") String content);

    @Delete("DELETE FROM note")
    int deleteAll();
}
