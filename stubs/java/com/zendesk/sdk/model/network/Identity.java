// Stand-in for the Zendesk SDK's Identity: who the help desk requests come from.
package com.zendesk.sdk.model.network;

public interface Identity {
}
