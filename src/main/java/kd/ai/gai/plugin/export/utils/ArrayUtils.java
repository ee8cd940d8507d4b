package kd.ai.gai.plugin.export.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ArrayUtils {

    /**
     * 数组转字符串
     * @param array 数组
     * @return 数组字符串
     */
    public static String toString(Object[] array){
        return toString(array,-1);
    }

    /**
     * 数组转字符串，限制项目数
     * @param array 数组
     * @param top 展示项目数
     * @return 数组字符串
     */
    public static String toString(Object[] array,int top) {
        // Null and empty arrays both give an empty string rather than "null" or brackets.
        if (array == null || array.length == 0) {
            return "";
        }
        int iMax = array.length - 1;
        // top of zero or less, or not below the length, shows every item. For example, [a,b,c,d]
        // with top 2 gives "a,b".
        if(top > 0 && top < array.length){
            iMax = top -1;
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0;; i++) {
            b.append(array[i]);
            if (i == iMax)
                return b.toString();
            b.append(",");
        }
    }

    /**
     * 数组分割数组,支持","
     * @param joinedString 分割后的字符串
     * @return 数组
     */
    public static String[] split(String joinedString){
        if(StringUtils.isEmpty(joinedString)){
            return new String[0];
        }
        // String.split drops trailing empty items, so "a,b," gives [a, b], while "a,,b" keeps an
        // empty middle item.
        return joinedString.split(",");
    }

    /**
     * 数组分割长整形数组,支持字符串","
     * @param jionedString 分割后的字符串
     * @return 长整形数组
     */
    public static long[] splitLong(String jionedString){
        if(StringUtils.isEmpty(jionedString)){
            return new long[0];
        }
        String[] items = split(jionedString);
        // Items are not trimmed, so "1, 2" throws NumberFormatException.
        return Arrays.stream(items).mapToLong(Long::parseLong).toArray();
    }

    /**
     * 数组合并
     * @param items 数组项目
     * @param <T> 任意object类型
     * @return 字符串
     */
    public static<T> String join(Collection<T> items){
        if(items == null || items.size() ==0) {
            return "";
        }
        // Every item must be non-null, because each one is converted with toString.
        return String.join(",",items.stream().map(Object::toString).toArray(s->new String[items.size()]));
    }

    /**
     * 数组合并
     * @param items 数组项目
     * @return 字符串
     */
    public static String join(String[] items){
        if(isNullOrEmpty(items)) {
            return "";
        }
        return String.join(",",items);
    }


    /**
     * 数组合并
     * @param items 数组项目
     * @return 字符串
     */
    public static String join(Object[] items){
        if(isNullOrEmpty(items)) {
            return "";
        }
        return Arrays.stream(items).map(Object::toString).collect(Collectors.joining(","));
    }

    /**
     * 数组是否为空
     * @param items 数组项目
     * @param <T> 任意object类型
     * @return boolean
     */
    public static<T> boolean isNullOrEmpty(T[] items){
        return items == null || items.length == 0;
    }

    /**
     * 数组是否为空
     * @param items 数组项目
     * @param <T> 任意object类型
     * @return boolean
     */
    public static<T> boolean isNullOrEmpty(Collection<T> items){
        return items == null || items.size() ==0 ;
    }

    /**
     * 初始化set
     * @param items 数组
     * @return set
     */
    public static Set<String> hashSet(String... items){
        // Duplicate items collapse into one entry.
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * 数组分割数字数组,支持字符串","
     * @param items 分割后的字符串
     * @return int数组
     */
    public static int[] splitInt(String items){
        // An empty string gives an empty array, because split already returns no items.
        return Arrays.stream(split(items)).mapToInt(Integer::parseInt).toArray();
    }


    /**
     * 索引数组
     * @param items 字符串数组
     * @param item 字符串
     * @return int
     */
    public static int indexOf(String[] items,String item){
        return Arrays.asList(items).indexOf(item);
    }

    /**
     * 数组合并
     * @param array1 数组1
     * @param array2 数组2
     * @return qfilter 数组
     */
    public static QFilter[] combine(QFilter[] array1, QFilter[] array2){
        // When one side is empty, the other array itself is returned, not a copy. If both are
        // empty, array2 is returned as passed.
        if(isNullOrEmpty(array1)){
            return array2;
        }
        if(isNullOrEmpty(array2)){
            return array1;
        }
        // array1 items come first, followed by array2.
        QFilter[] array = new QFilter[array1.length + array2.length];
        System.arraycopy(array1,0,array,0,array1.length);
        System.arraycopy(array2,0,array,array1.length,array2.length);
        return array;
    }


    /**
     * 强转类型
     * @param ids Object数组
     * @return String数组
     */
    public static String[] cast(Object[] ids){
        return Arrays.stream(ids).map(Object::toString).toArray(String[]::new);
    }

    public static String[] cast(Collection<Object> ids){
        return ids.stream().map(Object::toString).toArray(String[]::new);
    }

    /**
     * 比对字符串
     * @param ids 待比对字符串
     * @param c 字符
     * @return int
     */
    public static int count(String ids,char c){
        int count = 0;
        for(int i = 0 ;i < ids.length(); i++){
            if(ids.charAt(i) == c){
                count++;
            }
        }
        return count;
    }
}
