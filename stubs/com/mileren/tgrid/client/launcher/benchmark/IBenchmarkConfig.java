/* Stand-in for the grid test runner host (not served): settings of a benchmark unit. */
package com.mileren.tgrid.client.launcher.benchmark;

import java.io.Serializable;

/**
 * Marks the settings a benchmark unit carries (threads, iterations, payload...); they travel with
 * the unit and its results.
 */
public interface IBenchmarkConfig extends Serializable
{
}
