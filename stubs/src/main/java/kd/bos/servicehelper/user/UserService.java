/* Stand-in for the host class kd.bos.servicehelper.user.UserService: the user service a FilterBuilder resolves user-bound filter values (e.g. "current user") with; the user is the request context's. */
package kd.bos.servicehelper.user;

public class UserService {
}
