package com.jalvivik.mscore.page;

import lombok.Data;

/**
 * 分页查询参数: page number (from 1) and page size.
 */
@Data
public class Pageable {

    private int pageNumber = 1;

    private int pageSize = 10;
}
