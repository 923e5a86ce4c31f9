/*
 * Exposes ItemMapper over HTTP so that statements run inside a web request, which gives the wall a
 * request path to record. Each handler passes its parameters straight to one mapper method and
 * returns that method's result.
 */
package com.torrorex.sql.wall.example;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ItemController {

    private final ItemMapper itemMapper;

    public ItemController(ItemMapper itemMapper) {
        this.itemMapper = itemMapper;
    }

    @GetMapping("/items")
    public List<String> names(@RequestParam List<Integer> ids) {
        return itemMapper.findNames(ids);
    }

    @PostMapping("/items/{id}/hit")
    public int hit(@PathVariable int id) {
        return itemMapper.hit(id);
    }

    /**
     * A duplicate id makes the insert fail in the database, which the tests see as a 500 answer.
     */
    @PostMapping("/items")
    public int add(@RequestParam int id, @RequestParam String name) {
        return itemMapper.add(id, name);
    }

}
