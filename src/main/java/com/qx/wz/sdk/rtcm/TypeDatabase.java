/*
 * Generic cache contract for records: insert one, read a bounded batch, delete a batch, count.
 */
package com.qx.wz.sdk.rtcm;

import java.util.ArrayList;

/**
 * 需要继承写入的日志需要实现的数据库缓存接口
 * */
public interface TypeDatabase<T> {

    long insert(T value);

    ArrayList<T> queryLimit(int value);

    int delete(ArrayList<T> value);

    long count();

}
