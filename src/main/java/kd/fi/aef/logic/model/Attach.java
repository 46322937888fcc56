/*
 * An attachment of a bill as the logic units hand it to the base class for upload; the same data
 * as the FPY units' attachment.
 */
package kd.fi.aef.logic.model;

public class Attach extends kd.fi.aef.entity.Attach {
}
