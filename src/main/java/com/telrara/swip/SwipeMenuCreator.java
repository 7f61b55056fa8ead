/*
 * Single-method callback contract: create is handed a SwipeMenu for the implementation to fill.
 */
package com.telrara.swip;

/**
 * 创建左滑右滑出现的菜单
 */
public interface SwipeMenuCreator {

    public void create(SwipeMenu menu);
}
