/*
 * Empty abstract base for Job that adds no members of its own.
 */
package com.valmedor.threadmission;

public abstract class BaseJob implements Job {
}
