package com.jalvivik.mscore.base.dto;

import java.util.List;

import lombok.Data;

/**
 * 树节点: the node and its subtrees.
 */
@Data
public class TreeDTO<T> {

    private T node;

    private List<TreeDTO<T>> children;
}
