package jp.co.bravino.Util;

import java.util.ArrayList;
import java.util.List;

/**
 *Queue class.<br>
 */
public class Queue<T>{
    private int maxLength;
    private List<T> list = new ArrayList<T>();

    /**
     * Queue Class<br>
     * Constructor.<br>
     * @param maxLength Maximum length.
     */
    public Queue(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Add an element at the end of the queue.<br>
     * @param t Element.
     */
    public synchronized void queueEnqueue(T t) {
        // A bounded queue drops the oldest element to make room; maxLength of 0 or less means
        // unbounded.
        if(this.maxLength > 0 && list.size() == this.maxLength) {
            try{
                list.remove(0);
            }catch(IndexOutOfBoundsException ex){
                ex.printStackTrace();
            }
        }
        list.add(t);
    }

    /**
     * Removes the element at the top of the queue and return to the caller.<br>
     * @return Removed element. Return null if no elements exist
     */
    public synchronized T queueDequeue() {
        // An empty queue returns null, so stored null elements cannot be told apart from empty.
        if (list.size() < 1) return null;
        try {
            return list.remove(0) ;
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     *Returns array size.<br>
     * @return Returns number of elements currently in array.
     */
    public synchronized int queueLength() {
        return list.size() ;
    }

    /**
     * Is Queue empty.<br>
     * @return Return True if the Queue is empty.<br>
     */
    public synchronized boolean queueIsEmpty() {
        if(list == null) return true;
        return list.size() < 1;
    }

    /**
     * Clear Queue.<br>
     */
    public synchronized void queueClear() {
        if(list != null) {
            list.clear();
        }
    }

}
