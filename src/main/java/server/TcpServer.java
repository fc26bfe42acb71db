/*
 * Starts a Netty TCP server on the port given as the first argument, or 8888, after calling
 * TcpServerHandler.openComm once. Each accepted connection gets a pipeline that decodes incoming
 * bytes to strings before TcpServerHandler sees them, and main blocks until the listening channel
 * closes.
 */
package server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.string.StringDecoder;

public class TcpServer {
    public static void main(String[] args) throws Exception {
        // A non-numeric argument throws NumberFormatException before anything is opened.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        TcpServerHandler.openComm();
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.pipeline().addLast(new StringDecoder(), new TcpServerHandler());
                        }
                    });
            // The first sync waits for the bind and the second blocks until the server channel
            // closes; only then does the finally release both event loops.
            bootstrap.bind(port).sync().channel().closeFuture().sync();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}
