/*
 * Single callback for returning to the list.
 */
package com.velderex.machine.listener;

public interface IVisitorToListListener {

    //回到列表中
    void toListAction();
}
