package com.dorralor.monitorchild.data.repository;

public interface DataCallback<T> {

    void onDataLoaded(T data);

    /**
     * Errors are dropped silently unless the caller overrides this.
     */
    default void onError(Exception e) {
        // 默认实现，子类可选择性覆写
    }
}
