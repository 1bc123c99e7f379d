/*
 * Holds an index and object, chained through next as a linked list.
 */
package com.AlraRia.ksoap2;

class FwdRef
{
    int index;

    Object obj;

    FwdRef next;
}
