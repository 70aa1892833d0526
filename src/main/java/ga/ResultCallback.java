/*
 * Callback that receives a ResultBuilder when a result is delivered.
 */
package ga;

import pa.ResultBuilder;

public interface ResultCallback {
    void onResult(ResultBuilder result);
}
