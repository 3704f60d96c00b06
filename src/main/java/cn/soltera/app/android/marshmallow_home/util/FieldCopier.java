/*
 * Copies values by reflection from one object to another for each field that the source class
 * itself declares and that has a field of the same name and type among the target class's declared
 * fields. copyMatchingFields filters with hasMatchingField and sameNameAndType, then copyField
 * looks up the target field by name and sets it. Inherited fields are ignored, because
 * getDeclaredFields returns only the class's own fields.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class FieldCopier {

    /**
     * 复制匹配的属性（属性名相同、类型相同）
     *
     * @param sourceObj 源对象
     * @param targetObj 目标对象
     */
    public static void copyMatchingFields(Object sourceObj, Object targetObj) {
        // If either argument is null, nothing is copied and no exception is thrown.
        if (sourceObj == null || targetObj == null) {
            return;
        }

        Class<?> sourceClass = sourceObj.getClass();
        Class<?> targetClass = targetObj.getClass();

        // 获取源和目标的所有字段
        Field[] sourceFields = sourceClass.getDeclaredFields();
        Field[] targetFields = targetClass.getDeclaredFields();

        Arrays.stream(sourceFields)
                .filter(sourceField -> hasMatchingField(targetFields, sourceField))
                .forEach(sourceField -> {
                    // 复制字段值
                    copyField(targetClass, targetObj, sourceObj, sourceField);
                });
    }

    /**
     * 检查两个字段是否匹配（名称和类型相同）
     *
     * @param field1 字段1
     * @param field2 字段2
     * @return 如果名称和类型相同则返回true
     */
    public static boolean sameNameAndType(Field field1, Field field2) {
        // The types must be identical: int against Integer, or a field declared with a subclass
        // type, does not match.
        return field2.getName().equals(field1.getName())
                && field2.getType().equals(field1.getType());
    }

    /**
     * 检查目标类中是否存在匹配的字段
     *
     * @param targetFields 目标类的所有字段
     * @param sourceField  要匹配的源字段
     * @return 如果存在匹配的字段则返回true
     */
    public static boolean hasMatchingField(Field[] targetFields, Field sourceField) {
        return Arrays.stream(targetFields)
                .anyMatch(targetField -> sameNameAndType(sourceField, targetField));
    }

    /**
     * 复制单个字段的值
     *
     * @param targetClass  目标对象的class
     * @param targetObj    目标对象
     * @param sourceObj    源对象
     * @param sourceField  源字段
     */
    public static void copyField(Class<?> targetClass, Object targetObj, Object sourceObj, Field sourceField) {
        // Made accessible before the read so that private source fields can be copied.
        sourceField.setAccessible(true);
        try {
            Field targetField = targetClass.getDeclaredField(sourceField.getName());
            int modifiers = targetField.getModifiers();
            // Only static final targets are skipped; a plain static target field is still written,
            // which changes its value for the whole target class.
            if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                return;
            }
            targetField.setAccessible(true);
            // 获取源字段值并设置到目标字段
            Object value = sourceField.get(sourceObj);
            targetField.set(targetObj, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A reflection failure becomes an unchecked RuntimeException that stops
            // copyMatchingFields, and fields copied before it keep their new values.
            throw new RuntimeException(e);
        }
    }


}
