/*
 * Sets a field by name through reflection, searching from the object's own class up through its
 * superclasses.
 */
package com.tordera.sfapp.tool;

import java.lang.reflect.Field;

/**
 * 反射工具
 */
public class ReflectUtils {

    /**
     * 在 target 的类及其父类中查找名为 fieldName 的字段并赋值。找不到或赋值失败时只打日志。
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        if (target == null || fieldName == null) {
            return;
        }
        Class<?> clazz = target.getClass();
        while (clazz != null) {
            try {
                // getDeclaredField sees only the fields declared by this exact class, private ones
                // included, which is why the loop climbs; the first match wins, so a subclass
                // field hides a field of the same name above it.
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            } catch (Exception e) {
                Logger.warn("ReflectUtils", "setFieldValue " + fieldName + " failed: " + e);
                return;
            }
        }
        Logger.warn("ReflectUtils", "field not found: " + fieldName);
    }
}
