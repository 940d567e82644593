/*
 * Sorts int arrays into ascending order in place with bubble sort.
 */
package app.text;

public class ArraySorter {

    /**
     * 冒泡排序
     *
     * @param array
     */
    public static int[] bubbleSort(int[] array) {
        // After pass i the i largest values sit at the end, so the inner loop stops at length - i;
        // e.g. {3,1,2} becomes {1,2,3} in pass one.
        for (int i = 1; i < array.length; i++) {
            // 做第N轮
            for (int j = 0; j < array.length - i; j++) {
                // 每轮实际比较
                if (array[j] > array[j + 1]) {
                    // 交换
                    int tmp = array[j + 1];
                    array[j + 1] = array[j];
                    array[j] = tmp;
                }
            }
        }
        return array;
    }

}
