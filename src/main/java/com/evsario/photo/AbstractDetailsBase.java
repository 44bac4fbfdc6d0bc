/*
 * Empty abstract base class with no members or behavior.
 */
package com.evsario.photo;

abstract public class AbstractDetailsBase
{
}
