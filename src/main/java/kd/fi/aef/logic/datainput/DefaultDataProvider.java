/*
 * The provider this module creates: the loaders of DataProvider as they are.
 */
package kd.fi.aef.logic.datainput;

public class DefaultDataProvider extends DataProvider {
}
