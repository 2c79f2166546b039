package com.tordera.sfapp.tool.data;

// 产品分类，Product 里只作为字段类型使用
public class Category {
}
