// Stand-in for outside code that isn't served: something the analytics library tracks and sends.
package com.zaldaria.analytic.model;

public interface Analytic {
}
