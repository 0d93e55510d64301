package kd.fi.pa.arrangement.param.backend;

/**
 * 事件参数
 *
 **/
public class EventParam {
}
