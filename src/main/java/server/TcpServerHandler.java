/*
 * Relays each message from a Netty TCP channel to a serial port and reads back whatever the port
 * has buffered a moment later, printing both sides. The port lives in a static field that openComm
 * must set before messages arrive. Until then, writeComm and readComm only report that the port is
 * not open.
 */
package server;

import com.fazecast.jSerialComm.SerialPort;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServerHandler extends SimpleChannelInboundHandler<Object> {
    private Logger logger = LoggerFactory.getLogger(TcpServerHandler.class);

    /**
     * Shared by all handler instances and null until openComm finds a port named COM1.
     */
    private static SerialPort serialPort;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg)  throws Exception  {
        System.out.println("**接收到的基站数据<<start:" + msg.toString() + ">>end");
        String writeData = msg.toString();
        // getBytes uses the platform default charset, so non-ASCII text may encode differently on
        // other machines.
        byte[] bytes = writeData.getBytes();
        writeComm(serialPort, bytes);
        // The 20 ms pause gives the device time to reply. Bytes arriving later are missed because
        // readComm stops once nothing is buffered.
        Thread.sleep(20);
        String result = readComm(serialPort);
        System.out.println("**COM口读出数据<<start:" + result + ">>end");
    }

    /**
     * 打开串口
     */
    public static SerialPort openComm() {
        SerialPort[] serialPorts = SerialPort.getCommPorts();
        for (SerialPort port : serialPorts) {
            System.out.println("PortName:" + port.getSystemPortName());  //端口名称
            System.out.println("PortDesc:" + port.getPortDescription());  //端口描述
            System.out.println("PortDescriptivePortName:" + port.getDescriptivePortName());  //端口描述名字
            // If no port named COM1 is listed, a port set by an earlier call is kept.
            if (port.getSystemPortName().equalsIgnoreCase("COM1")) {
                serialPort = port;
            }
        }
        if (serialPort == null) {
            System.out.println("COM口是否打开: false");
            return null;
        }
        //设置端口属性
        serialPort.setBaudRate(115200);
        // 读写阻塞超时
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 1000);
        serialPort.setRTS();
        serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);// 设置流控
        serialPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        if (!serialPort.isOpen()) {
            // A failed open still returns the port object, so writeComm and readComm check isOpen
            // themselves.
            boolean isCommOpened = serialPort.openPort();
            System.out.println("COM口是否打开: " + isCommOpened);
        }
        return serialPort;
    }

    /**
     * 向串口写数据
     */
    private void writeComm(SerialPort serialPort, byte[] data) throws InterruptedException {
        if (serialPort != null && serialPort.isOpen()) {
            int result = serialPort.writeBytes(data, data.length);
            // writeBytes returns -1 on error, otherwise the count written, so a partial write is
            // still reported as success.
            if (result != -1) {
                System.out.println("COM口已成功写入数据");
            } else {
                System.out.println("COM口写数据失败");
            }
        } else {
            System.out.println("COM口未打开");
        }
    }

    /**
     * 读取串口返回数据
     */
    private String readComm(SerialPort serialPort) {
        if (serialPort != null && serialPort.isOpen()) {
            String readData = "";
            // Each pass reads exactly the bytes buffered now. The result is an empty string if the
            // device has not replied yet.
            while (serialPort.bytesAvailable() > 0) {
                byte[] newData = new byte[serialPort.bytesAvailable()];
                serialPort.readBytes(newData, newData.length);
                String newDataString = new String(newData);
                readData += newDataString;
            }
            return readData;
        } else {
            System.out.println("COM口未打开");
            // A closed port yields null, not "", so channelRead0 prints the text null.
            return null;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        System.out.println("exceptionCaught! cause:" + cause.toString());
        ctx.close();
    }
}
