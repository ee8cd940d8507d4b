// Host platform stand-in: the show parameter of a base data form.
package kd.bos.base;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {
}
