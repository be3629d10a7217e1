/*
 * MyBatis-Plus mapper for Note, found by @MapperScan and used by NoteServiceImpl.
 */
package com.jalvivik.example.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.jalvivik.example.entity.Note;

public interface NoteMapper extends BaseMapper<Note> {
}
