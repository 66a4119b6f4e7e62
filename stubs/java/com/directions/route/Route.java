// Stand-in for the com.directions.route routing library (not served here): one route found. The
// stand-in finds none.
package com.directions.route;

public class Route {
}
