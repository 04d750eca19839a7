// Stand-in for the Xiami music SDK (outside code that cannot be had): paging of a query's answer.
package com.xiami.sdk.entities;

public class QueryInfo {
}
