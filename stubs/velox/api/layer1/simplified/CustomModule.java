/* Stand-in for Bookmap's API, which no registry serves: only the members AK FlowBook calls. Not packaged into the add-on jar. */
package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

public interface CustomModule {
    void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState);

    void stop();
}
