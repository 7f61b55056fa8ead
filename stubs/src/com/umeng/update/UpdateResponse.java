// Stand-in for the Umeng auto-update SDK's UpdateResponse (no members are used).
package com.umeng.update;

public class UpdateResponse {
}
