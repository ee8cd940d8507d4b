// Outside server stand-in: the Milvus vector database server, on this machine's loopback, for the real io.milvus
// client. It answers the gRPC calls that the client sends for a connection check and a dropped collection:
// Connect, CheckHealth and DropCollection, over the collections of standin.VectorStore.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.CheckHealthRequest;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.Status;

/**
 * Calls not overridden here get UNIMPLEMENTED from the generated base class; a Milvus server
 * answers them all.
 */
public final class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {
    private MilvusServer() {
    }

    /** Starts the server on this loopback port. */
    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new MilvusServer()).build().start();
    }

    private static Status success() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).build();
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> response) {
        // Only the status is set; Milvus also returns server info and a connection identifier.
        response.onNext(ConnectResponse.newBuilder().setStatus(success()).build());
        response.onCompleted();
    }

    @Override
    public void checkHealth(CheckHealthRequest request, StreamObserver<CheckHealthResponse> response) {
        response.onNext(CheckHealthResponse.newBuilder().setStatus(success()).setIsHealthy(true).build());
        response.onCompleted();
    }

    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> response) {
        String name = request.getCollectionName();
        response.onNext(VectorStore.dropCollection(name) ? success() : Status.newBuilder().setErrorCode(ErrorCode.CollectionNotExists)
                .setCode(100).setReason("collection not found[collection=" + name + "]").build());
        response.onCompleted();
    }
}
