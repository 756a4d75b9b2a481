package com.prinevel.message;

/**
 * 转发交流平台所用的报文生成器，模板格式与SimpleMessageComposer相同
 */
public class ScriptSupportMessageComposer extends SimpleMessageComposer {
}
