/*
 * Annotated MyBatis statements on the item table: a dynamic IN query, an update that adds one to
 * hits, and an insert.
 */
package com.torrorex.sql.wall.example;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ItemMapper {

    /**
     * foreach emits one placeholder per id, so each list length gives a different SQL text; for
     * example, two ids give ( ? , ? ).
     */
    @Select("<script>select name from item where id in "
            + "<foreach collection='ids' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    List<String> findNames(@Param("ids") List<Integer> ids);

    @Update("update item set hits = hits + 1 where id = #{id}")
    int hit(@Param("id") int id);

    /**
     * 主键重复时在数据库中失败
     */
    @Insert("insert into item(id, name, hits) values (#{id}, #{name}, 0)")
    int add(@Param("id") int id, @Param("name") String name);

}
