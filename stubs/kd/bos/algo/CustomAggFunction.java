// Stand-in for the hosting platform's custom aggregate function base class (used by GroupbyDataSet.agg).
package kd.bos.algo;

public abstract class CustomAggFunction<T> {

    public CustomAggFunction() {
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T a, T b);

    public abstract Object getResult(T aggValue);
}
