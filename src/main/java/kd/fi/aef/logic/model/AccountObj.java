/*
 * An account of the account table, as a provider lists it for archiving (type only).
 */
package kd.fi.aef.logic.model;

public class AccountObj {
}
