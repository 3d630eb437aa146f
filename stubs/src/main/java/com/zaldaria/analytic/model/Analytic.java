// Stand-in for outside code that isn't served: something the analytics library tracks and sends.
package com.zaldaria.analytic.model;

import com.zaldaria.analytic.dispatcher.DispatchingFrequency;

public interface Analytic {
    DispatchingFrequency getFrequency();
}
