// Stand-in for the Facebook SDK's GraphResponse (com.facebook): the answer to a Graph request; the
// app reads the answer's JSON object, which the callback gets directly.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
